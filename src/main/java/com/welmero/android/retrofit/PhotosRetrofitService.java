/*
 * Uploads one file by HTTP PUT to the photo storage host, under a caller-given name, with
 * RetrofitModule's fixed signature query appended.
 */
package com.welmero.android.retrofit;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface PhotosRetrofitService {

    /**
     * With encoded = true, photoName goes into the path unescaped, so a slash in it stays a path
     * separator. The blob type header is sent as passed on every upload.
     */
    @PUT("{photo_name}" +
            RetrofitModule.SIG_PHOTOS)
    Call<Void> uploadPhoto(@Path(value = "photo_name", encoded = true) String photoName,
                                                    @Header("x-ms-blob-type") String blobType,
                                                    @Body RequestBody file);
}
