/*
 * Finds the user's country as a lowercase two-letter ISO code. It prefers the SIM country and
 * falls back to the network country on phones that are not CDMA. It returns null when neither
 * yields exactly two characters or when any exception is thrown.
 */
package com.welmero.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class OtherUtils
{
    public static String getUserCountryCode(Context context)
    {
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            final String simCountry = tm.getSimCountryIso();

            // Only a two-character value is accepted, so an empty string goes on to the network
            // check.
            if (simCountry != null && simCountry.length() == 2)
            {
                System.out.println(simCountry.toLowerCase(Locale.US));

                // Locale.US keeps the lowercasing independent of the device language's case rules.
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                // network country is unreliable on CDMA
                final String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2)
                {
                    System.out.println(networkCountry.toLowerCase(Locale.US));
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
            return null;
        }
        catch (Exception e)
        {
        }

        // Reached only when an exception was caught above.
        return null;
    }
}
