// The one start of the local replacements of remote services, for tries from a checkout: it starts the
// replacement of the name on the port of this machine with the values it is given, and serves until it
// is stopped. The README gives the command and the setting that points the program at each.
//   crm PORT AUTHTOKEN [MODULE:FIELD=VALUE;FIELD=VALUE ...]            records, e.g. Accounts:ACCOUNTID=1;Account Name=Acme
//   salesforce PORT CLIENTID CLIENTSECRET USERNAME PASSWORDTOKEN [TYPE:JSON ...]   records, each with its "Id"
//   meeting PORT PORTAL
//   twitter PORT ACCESSTOKEN ACCOUNTID SCREENNAME [USERID:SCREENNAME:TEXT ...]    tweets of other users
//   asterisk PORT USER SECRET [SIPUSER:CONTEXT ...]
package localservice;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class StartReplacement {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[1]);
        if (args[0].equals("crm")) {
            CrmServiceReplacement crm = new CrmServiceReplacement(port, args[2]);
            for (int i = 3; i < args.length; i++) {
                Map<String, String> fields = new LinkedHashMap<String, String>();
                for (String field : args[i].substring(args[i].indexOf(':') + 1).split(";")) {
                    fields.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
                }
                crm.addRecord(args[i].substring(0, args[i].indexOf(':')), fields);
            }
        } else if (args[0].equals("salesforce")) {
            SalesforceServiceReplacement salesforce = new SalesforceServiceReplacement(port, args[2], args[3], args[4], args[5]);
            for (int i = 6; i < args.length; i++) {
                salesforce.put(args[i].substring(0, args[i].indexOf(':')), new JSONObject(args[i].substring(args[i].indexOf(':') + 1)));
            }
        } else if (args[0].equals("meeting")) {
            new MeetingServiceReplacement(port, args[2]);
        } else if (args[0].equals("twitter")) {
            TwitterServiceReplacement twitter = new TwitterServiceReplacement(port, args[2], Long.parseLong(args[3]), args[4]);
            for (int i = 5; i < args.length; i++) {
                String[] tweet = args[i].split(":", 3);
                twitter.tweet(Long.parseLong(tweet[0]), tweet[1], tweet[2], 0);
            }
        } else if (args[0].equals("asterisk")) {
            AsteriskManagerReplacement asterisk = new AsteriskManagerReplacement(port, args[2], args[3]);
            for (int i = 4; i < args.length; i++) {
                asterisk.addSipUser(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
            }
        } else {
            throw new IllegalArgumentException("No replacement " + args[0] + ": crm, salesforce, meeting, twitter or asterisk");
        }
        System.out.println(args[0] + " replacement serving on localhost:" + port);
        Thread.currentThread().join();
    }
}
