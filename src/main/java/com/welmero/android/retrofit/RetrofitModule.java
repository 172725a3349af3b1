/*
 * Builds and caches the two Retrofit services: one for the JSON API and one for photo uploads.
 * Each getter builds its service on first call and returns the same instance afterwards. Each
 * builder also keeps the OkHttp client it came from in a static field, which is how
 * cancelAllRequests reaches both. Both clients set the User-Agent to "android" and log full
 * bodies, and only the API's Gson adds the 0/1 Boolean and UTC Date adapters.
 */
package com.welmero.android.retrofit;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitModule {

    /**
     * The api.url and photos.url system properties override these base URLs. They are read once,
     * when the class initialises.
     */
    public static final String BASE_URL_HUMANS = System.getProperty("api.url", "https://service-api.example/api/");
    public static final String BASE_URL_PHOTOS_HUMANS = System.getProperty("photos.url", "https://photo-storage.example/app-images/");
    public static final String SIG_PHOTOS_HUMANS = "?sv=2017-11-09&ss=b&srt=o&sp=rwac&se=2028-07-17T18:01:58Z&st=2018-07-17T10:01:58Z&sip=0.0.0.0-255.255.255.255&spr=https&sig=YOUR_SAS_SIGNATURE";

    public static final String BASE_URL_PETS = "https://service-api-pets.example/api/";
    public static final String BASE_URL_PHOTOS_PETS = "https://photo-storage-pets.example/app-images/";
    public static final String SIG_PHOTOS_PETS = "?sv=2017-11-09&ss=b&srt=o&sp=rwac&se=2028-08-21T06:00:55Z&st=2018-08-19T22:00:55Z&spr=https&sig=YOUR_PETS_SAS_SIGNATURE";

    public static final String BASE_URL = BASE_URL_HUMANS;
    /**
     * This is a compile-time constant, so PhotosRetrofitService can join it into its annotation
     * path.
     */
    public static final String SIG_PHOTOS = SIG_PHOTOS_HUMANS;
    public static final String BASE_URL_PHOTOS = BASE_URL_PHOTOS_HUMANS;

    /**
     * These plain clients are kept only for their dispatchers. The clients Retrofit uses are
     * derived from them with newBuilder, which shares the same dispatcher.
     */
    public static OkHttpClient baseHttpClient;
    public static OkHttpClient photosHttpClient;
    private static BaseRetrofitService retrofitServiceBase;
    private static PhotosRetrofitService retrofitServicePhotos;


    /**
     * Builds on the first call and returns the cached service on every later call.
     */
    public static BaseRetrofitService getBaseService(Context context) {
        if (retrofitServiceBase != null) {
            return retrofitServiceBase;
        } else {
            retrofitServiceBase = providesBaseRetrofitService(context);
            return retrofitServiceBase;
        }
    }

    public static PhotosRetrofitService getPhotosService(Context context) {
        if (retrofitServicePhotos != null) {
            return retrofitServicePhotos;
        } else {
            retrofitServicePhotos = providesPhotosRetrofitService(context);
            return retrofitServicePhotos;
        }
    }

    private static BaseRetrofitService providesBaseRetrofitService(Context context) {
        baseHttpClient = new OkHttpClient();

        // newBuilder shares this client's dispatcher and connection pool, so cancelling through
        // baseHttpClient also stops calls made by the client built below.
        OkHttpClient.Builder builder = baseHttpClient.newBuilder();
        // Add user-agent header
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
        Request.Builder newRequest = chain.request().newBuilder();
        // As a network interceptor this runs after OkHttp has added its default User-Agent, and
        // header() replaces that value rather than adding a second one.
        newRequest.header("User-Agent", "android");
        return chain.proceed(newRequest.build());
        }
        });
// Log everything
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // As an application interceptor it sees the request before the network interceptor, so its
        // log lacks the android User-Agent. BODY level prints full request and response bodies.
        builder.addInterceptor(interceptor);

        GsonBuilder gsonBuilder = new GsonBuilder();
        BooleanSerializer booleanSerializer = new BooleanSerializer();
        gsonBuilder.registerTypeAdapter(Boolean.class, booleanSerializer);
        // Gson matches adapters by exact type, so the primitive type needs its own registration.
        // The success flags and UserPhoto.active are primitive boolean fields.
        gsonBuilder.registerTypeAdapter(boolean.class, booleanSerializer);
        // Applies to Date fields such as UserPhoto.dateInserted and VoterOnPhoto.dateModified.
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());

        // Finish building Retrofit
        return new Retrofit.Builder()
                .baseUrl(BASE_URL_HUMANS)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .client(builder.build())
                .build()
                .create(BaseRetrofitService.class);
    }

    private static PhotosRetrofitService providesPhotosRetrofitService(Context context) {
        // Set up the same way as the API client, but with its own dispatcher, so the two services
        // are cancelled separately.
        photosHttpClient = new OkHttpClient();

        OkHttpClient.Builder builder = photosHttpClient.newBuilder();
        // Add user-agent header
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
        Request.Builder newRequest = chain.request().newBuilder();
        newRequest.header("User-Agent", "android");
        return chain.proceed(newRequest.build());
        }
        });
        // Log everything
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(interceptor);

        // No adapters are registered because uploads send a raw RequestBody and read only the
        // status.
        GsonBuilder gsonBuilder = new GsonBuilder();

        // Finish building Retrofit
        return new Retrofit.Builder()
                .baseUrl(BASE_URL_PHOTOS_HUMANS)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .client(builder.build())
                .build()
                .create(PhotosRetrofitService.class);
    }

    public static void cancelAllRequests() {
        // Both clients are created only inside the getters, so this needs getBaseService and
        // getPhotosService to have each run once first.
        baseHttpClient.dispatcher().cancelAll();
        photosHttpClient.dispatcher().cancelAll();
    }


    /**
     * Maps booleans to 1 and 0 when writing, and reads the integer form back.
     */
    private static class BooleanSerializer implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {
        @Override
        public JsonElement serialize(Boolean booleanValue, Type type, JsonSerializationContext jsonSerializationContext) {
            try {
                return new JsonPrimitive(booleanValue ? 1 : 0); // this is the part where "false" is serialized to 0
            } catch (Exception e) {
                return new JsonPrimitive(booleanValue);
            }
        }

        @Override
        public Boolean deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            try {
                // A JSON 1 or "1" gives true. Any other number, such as 0 or 2, gives false.
                return jsonElement.getAsInt() == 1; // this is the part where "0" and "1" are deserialized to booleans
            } catch (Exception e) {
                // A JSON true or "true" makes getAsInt throw, so the value is read as a normal
                // boolean instead.
                return jsonElement.getAsBoolean();
            }
        }
    }

    /**
     * One instance serves every call's thread, and SimpleDateFormat is not thread-safe, so both
     * methods are synchronized.
     */
    private static class DateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

        /**
         * No time zone is set on this format, so short dates are read in the device's default
         * zone.
         */
        private SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        /**
         * The literal 'Z' marks UTC, so the constructor sets this format to UTC and these
         * timestamps are read and written in UTC whatever the device's time zone.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        DateSerializer() {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat.format(date));
        }

        @Override
        public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            try {

                String dateString = jsonElement.getAsString();

                // A value shaped like yyyy-MM-ddTHH:mm:ss.SSSZ takes the UTC format. A plain
                // yyyy-MM-dd value, which has neither letter, takes the short format.
                if (dateString.contains("T") &&
                        dateString.contains("Z")) {
                    return dateFormat.parse(dateString);
                } else {
                    return shortDateFormat.parse(dateString);
                }
            } catch (ParseException pe) {
                pe.printStackTrace();
                // Text that fits neither pattern becomes the current time, so one bad date does
                // not fail the whole response.
                return new Date();
            }
        }
    }
}
