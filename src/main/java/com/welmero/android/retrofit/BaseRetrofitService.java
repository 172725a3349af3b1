/*
 * Declares the calls to the main JSON API. GET calls send their arguments as query parameters and
 * get back Gson-parsed result wrappers, each holding a list. RetrofitModule.getBaseService builds
 * and caches the one implementation, so callers get a Call from there and enqueue or execute it.
 */
package com.welmero.android.retrofit;

import com.welmero.android.models.NextPhotoResult;
import com.welmero.android.models.OwnPhotoCommentsResult;
import com.welmero.android.models.PhotoCommentsResult;
import com.welmero.android.models.PhotoDisapprovalReasonResult;
import com.welmero.android.models.PhotoQuestionResult;
import com.welmero.android.models.PhotoTagCountsResult;
import com.welmero.android.models.PhotoTagsResult;
import com.welmero.android.models.TagsResult;
import com.welmero.android.models.UserPhotosResult;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Paths have no leading slash, so they resolve under the base URL's "api/" path. Every POST takes
 * a prebuilt RequestBody, which means the caller writes that JSON and the Gson Boolean and Date
 * adapters never apply to it. Responses typed Void are read for their status only; their body is
 * discarded.
 */
public interface
BaseRetrofitService {

    @POST("create_update_user")
    Call<Void> createUpdateUser(@Body RequestBody requestBody);

    /**
     * number_of_photos is sent as its decimal text. A null userGuid or gender drops that parameter
     * from the URL, because Retrofit omits null query values.
     */
    @GET("get_next_photo")
    Call<NextPhotoResult> getNextphoto(@Query("user_guid") String userGuid,
                                       @Query("gender") String gender,
                                       @Query("number_of_photos") int numberOfPhotos);

    @POST("add_app_event")
    Call<Void> addAppEvent(@Body RequestBody requestBody);

    /**
     * includeDisapproved is a String, so the caller chooses the exact text the server sees.
     */
    @GET("get_user_photos")
    Call<UserPhotosResult> getUserPhotos(@Query("user_guid") String userGuid,
                                         @Query("include_disapproved") String includeDisapproved);

    @POST("add_user_photo_tags")
    Call<Void> addUserPhotoTags(@Body RequestBody requestBody);

    @POST("set_photo_properties")
    Call<Void> setPhotoProperties(@Body RequestBody requestBody);

    /**
     * Parses to the same PhotoComment shape as get_photo_comments and get_photo_question.
     */
    @GET("get_own_photo_comments")
    Call<OwnPhotoCommentsResult> getOwnPhotoComments(@Query("user_guid") String userGuid,
                                                     @Query("photo_url") String photoURL);

    @GET("get_photo_comments")
    Call<PhotoCommentsResult> getPhotoComments(@Query("user_guid") String userGuid,
                                               @Query("photo_url") String photoURL);

    /**
     * The question comes back in PhotoComment form, inside PhotoQuestionResult.comments.
     */
    @GET("get_photo_question")
    Call<PhotoQuestionResult> getPhotoQuestion(@Query("user_guid") String userGuid,
                                               @Query("photo_url") String photoURL);

    @GET("get_photo_disapproval_reason")
    Call<PhotoDisapprovalReasonResult> getPhotoDisapprovalReason(@Query("user_guid") String userGuid,
                                               @Query("photo_url") String photoURL);


    /**
     * number_of_tags is passed as given. The entries come back as MultiTag objects with their
     * counts.
     */
    @GET("get_photo_tag_counts")
    Call<PhotoTagCountsResult> getPhotoTagCounts(@Query("user_guid") String userGuid,
                                                 @Query("photo_url") String photoUrl,
                                                 @Query("number_of_tags") int numberOfTags);

    /**
     * startDateModified is plain text, so the caller formats it. The Date adapter applies only to
     * response bodies, not to query values.
     */
    @GET("get_photo_tags")
    Call<PhotoTagsResult> getPhotoTags(@Query("user_guid") String userGuid,
                                               @Query("photo_url") String photoUrl,
                                               @Query("number_of_users") int numberOfUsers,
                                               @Query("start_date_modified") String startDateModified);
    /**
     * Takes no parameters, so no user GUID is sent.
     */
    @GET("get_tags")
    Call<TagsResult> getTags();

    @POST("add_photo")
    Call<Void> addPhoto(@Body RequestBody requestBody);

    @POST("add_photo_comment")
    Call<Void> addPhotoComment(@Body RequestBody requestBody);
}
