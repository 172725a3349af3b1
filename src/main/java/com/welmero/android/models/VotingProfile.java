package com.welmero.android.models;

import java.io.Serializable;

/**
 * Plain holder of a user name, a profile picture and an integer photo id.
 */
public class VotingProfile implements Serializable {

    public String userName;
    public String profilePicture;
    public int photoId;
}
