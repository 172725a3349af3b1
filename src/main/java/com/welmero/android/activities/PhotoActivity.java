package com.welmero.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welmero.android.fragments.PhotoFragment;

/**
 * Detail screen of one of the user's photos: hosts PhotoFragment, whose arguments are this
 * activity's extras ("photo_url").
 */
public class PhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            PhotoFragment fragment = new PhotoFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
