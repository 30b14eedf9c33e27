package com.adventnet.servicedesk.setup.util;

/** Receives the progress of a requester import: the total, then each requester added, overwritten or failed. */
public interface RequestersCountUpdater {

    void setTotalRequestersCount(int requesters);

    void upDateAddedRequestersCount(String requester);

    void upDateOverWrittenRequestersCount(String requester);

    void upDateFailedRequestersCount(String requester);
}
