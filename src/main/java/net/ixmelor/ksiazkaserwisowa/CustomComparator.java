package net.ixmelor.ksiazkaserwisowa;

import java.util.Comparator;

/**
 * Orders services by their last activity, most recent first. A service with no activity age
 * reads as 0 and so goes last.
 */
public class CustomComparator implements Comparator<Service> {
    @Override
    public int compare(Service first, Service second) {
        return second.getActivityTimestamp().compareTo(first.getActivityTimestamp());
    }
}
