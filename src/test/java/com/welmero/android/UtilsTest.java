/*
 * Tests the app's helper utilities with Robolectric, using the app's real resources. It covers
 * relative date wording, conversion of API dates and distances, stream reading, file copying and
 * image scaling, country detection from telephony, where the progress bar draws its label, and
 * cancelling the HTTP calls of both Retrofit clients. Two tests change shared global state: the
 * default time zones and the static HTTP clients. They restore that state or leave it usable.
 */
package com.welmero.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.welmero.android.layouts.CustomProgressBar;
import com.welmero.android.retrofit.RetrofitModule;
import com.welmero.android.utils.DateTimeUtils;
import com.welmero.android.utils.FileUtils;
import com.welmero.android.utils.OtherUtils;
import com.welmero.android.utils.StreamingUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The helpers, through the app's own resources. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * The application context reads the app's own string resources, which is why the expected
     * texts are the English ones.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void intervalsReadAsOneUnitAgo() {
        DateTime now = new DateTime();
        // Thirty seconds is still below one minute, so the result is "just now".
        assertEquals("just now", DateTimeUtils.formatDateInterval(context, now, now.minusSeconds(30)));
        assertEquals("1 minute ago", DateTimeUtils.formatDateInterval(context, now, now.minusMinutes(1)));
        // The later time is passed first here and the result is still "5 hours ago", so argument
        // order does not matter. The extra 10 minutes are dropped, not rounded up.
        assertEquals("5 hours ago", DateTimeUtils.formatDateInterval(context, now.minusHours(5).minusMinutes(10), now));
        assertEquals("1 day ago", DateTimeUtils.formatDateInterval(context, now, now.minusDays(1)));
        // Three days and two hours reads as whole days only.
        assertEquals("3 days ago", DateTimeUtils.formatDateInterval(context, now, now.minusDays(3).minusHours(2)));
        // An interval of eleven years is reported as "never".
        assertEquals("never", DateTimeUtils.formatDateInterval(context, now, now.minusYears(11)));
    }

    @Test
    public void datesReadRelativeToToday() {
        // calendar days, whatever the time of day
        DateTime today = new DateTime().withTimeAtStartOfDay();
        assertEquals("today", DateTimeUtils.formatDateComparedToToday(context, today.plusHours(12)));
        assertEquals("yesterday", DateTimeUtils.formatDateComparedToToday(context, today.minusDays(1)));
        // Start of today minus one hour is 23:00 on the previous date, so it counts as yesterday
        // even though only one hour has passed.
        assertEquals("yesterday", DateTimeUtils.formatDateComparedToToday(context, today.minusHours(1)));
        assertEquals("3 days ago", DateTimeUtils.formatDateComparedToToday(context, today.minusDays(3)));
        assertEquals("tomorrow", DateTimeUtils.formatDateComparedToToday(context, today.plusDays(1)));
        assertEquals("in 4 days", DateTimeUtils.formatDateComparedToToday(context, today.plusDays(4)));
        assertEquals("today", DateTimeUtils.parseDateHumanPlus(context, today));
        // Dates outside the near range fall back to "on", the day and the short month name.
        assertEquals("on 5 Mar", DateTimeUtils.parseDateHumanPlus(context, new DateTime(2020, 3, 5, 10, 0)));
        assertEquals("5\nMar", DateTimeUtils.parseDateHumanNewLine(new DateTime(2020, 3, 5, 10, 0)));
    }

    @Test
    public void apiDatesAndNumbersConvert() {
        // The trailing Z marks UTC. Comparing millis makes the test independent of the zone the
        // parsed DateTime carries.
        DateTime parsed = DateTimeUtils.getDateTimeFromString("2026-12-03T18:40:00.000Z");
        assertEquals(new DateTime(2026, 12, 3, 18, 40, DateTimeZone.UTC).getMillis(), parsed.getMillis());
        assertEquals("2026-12-03T18:40:00.000Z", DateTimeUtils.parseDateTimeString(parsed));
        // Local midnight of 1970-01-02 counts as day 2. The same expectation under New York below
        // shows the count ignores the zone offset.
        assertEquals(2, DateTimeUtils.getDaysFromDateTime(new DateTime(1970, 1, 2, 0, 0)));
        // Month index 2 is zero-based, so it becomes "03", March.
        assertEquals("2010-03-05", DateTimeUtils.getStringFromDayMonthYearFirstMonthIsZero(5, 2, 2010));
        // The string is read as day/month/year and returned as year, zero-based month, day:
        // 05/03/2010 becomes {2010, 2, 5}.
        assertArrayEquals(new int[] { 2010, 2, 5 }, DateTimeUtils.getDayMonthYearFromFacebookStringFirstMonthIsZero("05/03/2010"));
        // 1500 m rounds to 2 km.
        assertEquals("2 km", DateTimeUtils.convertDistanceToHumanString(1500));
        // 999.6 m rounds to 1000 and is still shown in metres.
        assertEquals("1000 m", DateTimeUtils.convertDistanceToHumanString(999.6));

        // west of UTC
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        // Both the java.util and the Joda defaults are changed, so the result holds whichever one
        // the helper reads. The finally block restores them for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        try {
            // The epoch comes out as UTC midnight even with a New York default zone.
            assertEquals("1970-01-01T00:00:00.000Z", DateTimeUtils.convertDateToApiString(new Date(0)));
            assertEquals(2, DateTimeUtils.getDaysFromDateTime(new DateTime(1970, 1, 2, 0, 0)));
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    @Test
    public void filesAreCopiedReadAndScaled() throws IOException {
        byte[] data = new byte[3000];
        // A fixed seed makes the 3000 bytes the same on every run.
        new Random(1).nextBytes(data);
        assertArrayEquals(data, StreamingUtils.getBytes(new ByteArrayInputStream(data)));

        File source = File.createTempFile("source", ".png");
        File copy = File.createTempFile("copy", ".png");
        Files.copy(new File("stubs/server/images/anna-1.png").toPath(), source.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The target starts out filled with 100000 zero bytes. The byte comparison therefore also
        // fails if any old content is left behind after the copy.
        Files.write(copy.toPath(), new byte[100000]);
        FileUtils.copyFile(source, copy);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));

        // Scales the copied PNG in place to 30x20 at quality 80.
        FileUtils.resizeImage(context, Uri.fromFile(copy), 30, 20, 80);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the width and height, without decoding the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy.getPath(), bounds);
        assertEquals(30, bounds.outWidth);
        assertEquals(20, bounds.outHeight);
    }

    @Test
    public void theCountryComesFromTheSimThenTheNetwork() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("SE");
        shadowOf(telephony).setNetworkCountryIso("DE");
        // The SIM country wins over the network country and is returned in lower case.
        assertEquals("se", OtherUtils.getUserCountryCode(context));

        shadowOf(telephony).setSimCountryIso("");
        // An empty SIM country falls back to the network country.
        assertEquals("de", OtherUtils.getUserCountryCode(context));

        // the network's country is not trusted on CDMA
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // The SIM country is still empty here, so a CDMA phone gets no country at all.
        assertNull(OtherUtils.getUserCountryCode(context));
    }

    @Test
    public void theProgressBarDrawsItsLabelAtTheProgress() {
        CustomProgressBar bar = new CustomProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Laying the bar out first gives it its 400-pixel width before it draws.
        bar.layout(0, 0, 400, 40);
        bar.setProgress(50);
        bar.setText("5/10");
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888));
        bar.draw(canvas);

        // The legacy canvas shadow records drawn text. Index 0 is the first text drawn, which is
        // the label.
        ShadowCanvas.TextHistoryEvent label = ((org.robolectric.shadows.ShadowLegacyCanvas) org.robolectric.shadow.api.Shadow.extract(canvas)).getDrawnTextEvent(0);
        assertEquals("5/10", label.text);
        assertEquals(208f, label.x, 0.01f);
    }

    @Test
    public void cancelAllRequestsStopsCallsOfBothServices() throws Exception {
        // These calls create the static baseHttpClient and photosHttpClient that the test reads
        // next.
        RetrofitModule.getBaseService(context);
        RetrofitModule.getPhotosService(context);
        // The socket accepts connections but never replies. Calls to it stay in flight until they
        // are cancelled or time out.
        try (ServerSocket silent = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            AtomicReference<Call> base = hang(RetrofitModule.baseHttpClient, silent);
            AtomicReference<Call> photos = hang(RetrofitModule.photosHttpClient, silent);
            // The pause gives both dispatchers time to start the calls before they are cancelled.
            Thread.sleep(200);
            RetrofitModule.cancelAllRequests();
            // onFailure runs on OkHttp's dispatcher threads, so the test polls until both calls
            // have reported. isCanceled then tells a cancellation apart from any other failure.
            TestSupport.await(() -> base.get() != null && photos.get() != null);
            assertTrue(base.get().isCanceled());
            assertTrue(photos.get().isCanceled());
        }
    }

    /** Starts a call, on the client's dispatcher, to a server that never answers. */
    private static AtomicReference<Call> hang(OkHttpClient client, ServerSocket silent) {
        // Stays empty until onFailure hands over the failed call.
        AtomicReference<Call> failure = new AtomicReference<>();
        client.newCall(new Request.Builder().url("http://localhost:" + silent.getLocalPort() + "/").build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failure.set(call);
            }

            @Override
            public void onResponse(Call call, Response response) {
            }
        });
        return failure;
    }
}
