package com.welmero.android.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Holds one vote's tags and its time. compareTo compares the other vote's date with this one's, so
 * sorting puts the newest vote first.
 */
public class IndividualVote implements Serializable, Comparable<IndividualVote>{

    public ArrayList<Tag> tags;
    public DateTime date;

    @Override
    public int compareTo(IndividualVote vote) {
        return Long.compare(vote.date.getMillis(), date.getMillis());
    }
}
