package com.adventnet.servicedesk.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads a comma-separated file one record at a time. A field in double quotes may hold commas,
 * line breaks and doubled quotes (""), which stand for one quote.
 */
public class CSVReader {

    private final BufferedReader reader;

    public CSVReader(Reader in) {
        this.reader = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
    }

    /** The fields of the next record; throws EOFException when no record is left. */
    public Vector getAllFieldsInLine() throws IOException {
        int c = reader.read();
        if (c == -1) {
            throw new EOFException("End of CSV data");
        }
        Vector fields = new Vector();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        while (true) {
            if (quoted) {
                if (c == -1) {
                    break;
                }
                if (c == '"') {
                    reader.mark(1);
                    int next = reader.read();
                    if (next == '"') {
                        field.append('"');
                    } else {
                        quoted = false;
                        reader.reset();
                    }
                } else {
                    field.append((char) c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\n' || c == -1) {
                break;
            } else if (c == '\r') {
                reader.mark(1);
                if (reader.read() != '\n') {
                    reader.reset();
                }
                break;
            } else {
                field.append((char) c);
            }
            c = reader.read();
        }
        fields.add(field.toString());
        return fields;
    }

    public void close() throws IOException {
        reader.close();
    }
}
