package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Which announcements a list shows, by their showing period (DATE_FROM to DATE_TO) against now:
 * "currentlyShowing", "toBeShown", "alreadyShown", and "showingToUser" (showing now and public).
 */
public class AnnounceCriteria {

    public static Criteria getCriteria(String type) {
        Long now = Long.valueOf(System.currentTimeMillis());
        Column from = Column.getColumn("Announcement", "DATE_FROM");
        Column to = Column.getColumn("Announcement", "DATE_TO");
        Criteria showing = new Criteria(from, now, QueryConstants.LESS_EQUAL).and(new Criteria(to, now, QueryConstants.GREATER_EQUAL));
        if ("toBeShown".equals(type)) {
            return new Criteria(from, now, QueryConstants.GREATER_THAN);
        }
        if ("alreadyShown".equals(type)) {
            return new Criteria(to, now, QueryConstants.LESS_THAN);
        }
        if ("showingToUser".equals(type)) {
            return showing.and(new Criteria(Column.getColumn("Announcement", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
        }
        return showing;
    }
}
