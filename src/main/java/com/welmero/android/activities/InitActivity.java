/*
 * Decides on launch whether the user still needs onboarding. A stored user GUID that differs from
 * the preference default sends control straight to MainActivity. Otherwise a three-page pager of
 * OnboardingFragments and a start button are shown. The start button builds a User from the age
 * field, the female radio button and the device country code, and passes it to
 * DataHandler.createUpdateUser. Only the success callback opens MainActivity; a failure shows a
 * toast and leaves this screen open so the user can try again.
 */
package com.welmero.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.welmero.android.R;
import com.welmero.android.data.DataHandler;
import com.welmero.android.fragments.OnboardingFragment;
import com.welmero.android.models.User;
import com.welmero.android.utils.OtherUtils;
import com.welmero.android.utils.SharedPrefsUtils;

import java.util.UUID;

/**
 * Launcher. A stored user goes straight on to MainActivity; a new one pages through the
 * onboarding, gives age and gender and is registered with the server.
 */
public class InitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default value also serves as the marker for "no user yet", so the comparison below
        // only holds while one constant is used both for reading and for comparing.
        String userGuid = SharedPrefsUtils.getStringSharedPrefsDefault(this, SharedPrefsUtils.SHARED_PREF_USER_GUID, SharedPrefsUtils.SHARED_PREF_USER_GUID_DEFAULT);
        if (!userGuid.equals(SharedPrefsUtils.SHARED_PREF_USER_GUID_DEFAULT)) {
            // Returning before setContentView means a returning user never inflates the onboarding
            // layout.
            openMain();
            return;
        }

        setContentView(R.layout.activity_init);

        ViewPager pager = findViewById(R.id.pager);
        // Each page gets a new OnboardingFragment that is told its index through the POSITION
        // argument; the count of 3 below keeps position in 0..2.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putInt(OnboardingFragment.POSITION, position);
                OnboardingFragment fragment = new OnboardingFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return 3;
            }
        });

        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
    }

    private void register() {
        User user = new User();
        // A new random UUID is made on every tap, so a registration retried after a failure goes
        // out under a different GUID.
        user.userGuid = UUID.randomUUID().toString();
        // The age is sent as the raw text, with no check here; an empty age is refused by the
        // server and ends in the failure toast.
        user.age = ((EditText) findViewById(R.id.age)).getText().toString();
        // Any state other than the female button being checked, including neither button checked,
        // is sent as MALE.
        user.gender = ((RadioButton) findViewById(R.id.female)).isChecked() ? User.FEMALE : User.MALE;
        user.locationCode = OtherUtils.getUserCountryCode(this);

        DataHandler.createUpdateUser(this, user, new DataHandler.DataHandlerListener() {
            @Override
            public void onSuccess() {
                openMain();
            }

            @Override
            public void onFail() {
                Toast.makeText(InitActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing after the start removes this activity from the back stack, so Back from
        // MainActivity does not return to onboarding.
        finish();
    }
}
