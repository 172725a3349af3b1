/*
 * Wraps the app's server calls and its locally stored user and tag data behind static methods.
 * Each network method starts an AsyncTask on the shared thread pool, makes a blocking Retrofit
 * call in doInBackground, and reduces the outcome to a boolean or a result object. That outcome is
 * handed to an optional listener from onPostExecute on the main thread. Most calls read the
 * current user's guid through getUser, which fills a cached User from shared preferences on first
 * use. createUpdateUser stores the user, and fetchTags stores the tag list, only after the server
 * answers with 200.
 */
package com.welmero.android.data;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welmero.android.models.AppEvent;
import com.welmero.android.models.NextPhotoResult;
import com.welmero.android.models.OwnPhotoCommentsResult;
import com.welmero.android.models.PhotoCommentToSend;
import com.welmero.android.models.PhotoCommentsResult;
import com.welmero.android.models.PhotoDisapprovalReasonResult;
import com.welmero.android.models.PhotoItemToSend;
import com.welmero.android.models.PhotoPropertiesToSend;
import com.welmero.android.models.PhotoQuestionResult;
import com.welmero.android.models.PhotoTagCountsResult;
import com.welmero.android.models.PhotoTagsResult;
import com.welmero.android.models.Tag;
import com.welmero.android.models.TagsResult;
import com.welmero.android.models.User;
import com.welmero.android.models.UserPhotoTagsToSend;
import com.welmero.android.models.UserPhotosResult;
import com.welmero.android.retrofit.RetrofitModule;
import com.welmero.android.utils.DateTimeUtils;
import com.welmero.android.utils.SharedPrefsUtils;
import com.welmero.android.utils.StreamingUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Every task here goes to AsyncTask.THREAD_POOL_EXECUTOR instead of the default serial executor,
 * so several calls started together can run at the same time and finish in any order. A caller
 * that needs one request to finish before another starts must chain them through the listeners.
 */
public class DataHandler
{

    /**
     * In-memory copies of what is kept in shared preferences. setTags writes this field from a
     * worker thread, while setUser writes the user field from the main thread. getUser can also
     * fill the user field from any thread that calls it first; the two are synchronized, so that
     * fill can't overwrite a user that setUser has just stored.
     */
    private static ArrayList<Tag> tags;
    private static User user;

    public static void createUpdateUser(
        final Context context,
        final User user,
        final DataHandlerListener dataHandlerListener)
    {
        // The generic types are unused except for the Boolean result; doInBackground ignores its
        // params, and the task is started with none.
        new AsyncTask<Boolean, Boolean, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Boolean... params)
            {
                try
                {
                    // Gson serializes the whole User object as the JSON body; with a default Gson
                    // instance, null fields are left out of the output.
                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(user));
                    Call<Void> call = RetrofitModule.getBaseService(context).createUpdateUser(requestBody);
                    Response<Void> response = call.execute();
                    // Only exactly 200 counts as success. A 201 or 204 from the same endpoint
                    // would be reported through onFail and would not store the user.
                    return response.code() == 200;
                }
                catch (Exception e)
                {
                    // Any exception, whether from building the body, from the service lookup or
                    // from the network, becomes false with nothing logged, so the listener can't
                    // tell a transport error from a rejected request.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                // The user is stored only after the server accepted it, so the cached user and
                // preferences never hold a profile the server rejected. This runs on the main
                // thread, with or without a listener.
                if (result)
                {
                    // The same User instance the caller passed in is kept as the cached user, so
                    // later changes to that object are visible through getUser.
                    DataHandler.setUser(context, user);
                }

                if (dataHandlerListener != null)
                {
                    if (result)
                    {
                        dataHandlerListener.onSuccess();
                    }
                    else
                    {
                        dataHandlerListener.onFail();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shared callback for calls whose only outcome is success or failure. When a listener is
     * given, each call invokes exactly one of the two methods, once, on the main thread.
     */
    public interface DataHandlerListener
    {
        void onSuccess();

        void onFail();
    }

    /**
     * Downloads the full tag list and, on success, replaces both the in-memory tags and their
     * stored JSON copy through setTags.
     */
    public static void fetchTags(final Context context, final DataHandlerListener dataHandlerListener)
    {
        new AsyncTask<Boolean, Boolean, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Boolean... params)
            {
                try
                {
                    Call<TagsResult> call = RetrofitModule.getBaseService(context).getTags();
                    Response<TagsResult> response = call.execute();
                    // A 200 counts as success even when the body is null; in that case the
                    // previously stored tags are left unchanged.
                    if (response.code() == 200)
                    {
                        if (response.body() != null)
                        {
                            // This runs on the worker thread, so setTags and its preference write
                            // happen off the main thread before the listener is notified.
                            DataHandler.setTags(context, response.body().tags);
                        }
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                catch (Exception e)
                {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (dataHandlerListener != null)
                {
                    if (result)
                    {
                        dataHandlerListener.onSuccess();
                    }
                    else
                    {
                        dataHandlerListener.onFail();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives either the server's parsed body or a locally built result with success set to
     * false. In the local case only that flag is set, and every other field keeps its default
     * value.
     */
    public interface UserPhotosListener
    {
        void onComplete(UserPhotosResult userPhotosResult);
    }

    /**
     * includeNotApprovedPhotos is passed to the service unchanged as a String. The accepted values
     * are decided by the service definition and the server, not here.
     */
    public static void fetchUserPhotos(final Context context, final String includeNotApprovedPhotos, final UserPhotosListener userPhotosListener)
    {
        new AsyncTask<Boolean, UserPhotosResult, UserPhotosResult>()
        {
            @Override
            protected UserPhotosResult doInBackground(Boolean... params)
            {
                try
                {
                    // The user guid is read through getUser on the worker thread. On the first
                    // call in a process, this reads shared preferences and caches the User.
                    Call<UserPhotosResult> call = RetrofitModule.getBaseService(context).getUserPhotos(DataHandler.getUser(context).userGuid, includeNotApprovedPhotos);
                    Response<UserPhotosResult> response = call.execute();
                    if (response.code() == 200)
                    {
                        // The parsed body is returned without a null check, so the listener may
                        // receive whatever Retrofit produced for a 200 response.
                        return response.body();
                    }
                    else
                    {
                        UserPhotosResult userPhotosResult = new UserPhotosResult();
                        userPhotosResult.success = false;
                        return userPhotosResult;
                    }
                }
                catch (Exception e)
                {
                    // Only the exception message is logged; String.valueOf turns a null message
                    // into the text "null" instead of throwing inside the catch block.
                    Log.v("DataHandlerZZZ", String.valueOf(e.getMessage()));

                    // A fresh failure result is built here as well, so the listener is called the
                    // same way for a non-200 status and for an exception.
                    UserPhotosResult userPhotosResult = new UserPhotosResult();
                    userPhotosResult.success = false;
                    return userPhotosResult;
                }
            }

            @Override
            protected void onPostExecute(UserPhotosResult result)
            {
                if (userPhotosListener != null)
                {
                    userPhotosListener.onComplete(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface PhotoTagCountsListener
    {
        void onComplete(PhotoTagCountsResult photoTagCountsResult);
    }

    /**
     * Asks the server for tag counts on one photo, limited by numberOfResults, on behalf of the
     * current user. The int goes to the service as is; zero or negative values are not checked
     * here.
     */
    public static void getPhotoTagCounts(final Context context, final String photoURL, final int numberOfResults, final PhotoTagCountsListener photoTagCountsListener)
    {
        new AsyncTask<Boolean, PhotoTagCountsResult, PhotoTagCountsResult>()
        {
            @Override
            protected PhotoTagCountsResult doInBackground(Boolean... params)
            {
                try
                {
                    Call<PhotoTagCountsResult> call = RetrofitModule.getBaseService(context).getPhotoTagCounts(DataHandler.getUser(context).userGuid, photoURL, numberOfResults);
                    Response<PhotoTagCountsResult> response = call.execute();
                    if (response.code() == 200)
                    {
                        return response.body();
                    }
                    else
                    {
                        // Any status other than 200 yields a result whose success flag is false;
                        // the HTTP code itself is not passed on.
                        PhotoTagCountsResult photoTagCountsResult = new PhotoTagCountsResult();
                        photoTagCountsResult.success = false;
                        return photoTagCountsResult;
                    }
                }
                catch (Exception e)
                {
                    PhotoTagCountsResult photoTagCountsResult = new PhotoTagCountsResult();
                    photoTagCountsResult.success = false;
                    return photoTagCountsResult;
                }
            }

            @Override
            protected void onPostExecute(PhotoTagCountsResult result)
            {
                if (photoTagCountsListener != null)
                {
                    // onComplete always receives a non-null object on the failure paths. On the
                    // 200 path it receives the server's body as Retrofit produced it.
                    photoTagCountsListener.onComplete(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the photo description as JSON. Unlike most calls here, no user guid is added; the body
     * holds whatever the caller put into photoItemToSend.
     */
    public static void addPhoto(final Context context, final PhotoItemToSend photoItemToSend, final DataHandlerListener dataHandlerListener)
    {
        new AsyncTask<Boolean, Boolean, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Boolean... params)
            {
                try
                {
                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(photoItemToSend));
                    Call<Void> call = RetrofitModule.getBaseService(context).addPhoto(requestBody);
                    Response<Void> response = call.execute();
                    return response.code() == 200;
                }
                catch (Exception e)
                {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (dataHandlerListener != null)
                {
                    if (result)
                    {
                        dataHandlerListener.onSuccess();
                    }
                    else
                    {
                        dataHandlerListener.onFail();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads the raw bytes behind resultURI to photoURL through the separate photos service
     * rather than the base service used by every other call.
     */
    public static void uploadPhoto(final Context context, final Uri resultURI, final String photoURL, final DataHandlerListener dataHandlerListener)
    {
        new AsyncTask<Boolean, Boolean, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Boolean... params)
            {
                try
                {
                    // The whole image is read into memory before the request is built. An
                    // unreadable or missing URI throws here and is reported as failure through the
                    // catch below.
                    byte[] image = StreamingUtils.getBytes(context.getContentResolver().openInputStream(resultURI));
                    // The body is sent with the media type text/plain whatever the image format
                    // is; the bytes themselves are not converted.
                    RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), image);
                    // The literal "BlockBlob" is passed as the second argument to uploadPhoto,
                    // alongside the target URL and the image body.
                    Call<Void> call = RetrofitModule.getPhotosService(context).uploadPhoto(photoURL, "BlockBlob", requestBody);
                    Response<Void> response = call.execute();
                    // This is the only call here that expects 201 instead of 200. A 200 from the
                    // upload endpoint would therefore be reported as failure.
                    return response.code() == 201;
                }
                catch (Exception e)
                {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (dataHandlerListener != null)
                {
                    if (result)
                    {
                        dataHandlerListener.onSuccess();
                    }
                    else
                    {
                        dataHandlerListener.onFail();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void setPhotoProperties(final Context context, final String photoURL, final boolean active, final boolean deleted, final DataHandlerListener dataHandlerListener)
    {
        new AsyncTask<Boolean, Boolean, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Boolean... params)
            {
                try
                {
                    // The request object is built inside the try, so a failure anywhere in
                    // building it, including in getUser, is reported through onFail.
                    PhotoPropertiesToSend photoPropertiesToSend = new PhotoPropertiesToSend();
                    // The booleans travel as the strings "1" and "0". For example, active = true
                    // and deleted = false send active "1" and deleted "0".
                    photoPropertiesToSend.active = active ? "1" : "0";
                    photoPropertiesToSend.deleted = deleted ? "1" : "0";
                    photoPropertiesToSend.photoURL = photoURL;
                    // The guid of the cached user is sent with the request; the caller does not
                    // supply it.
                    photoPropertiesToSend.userGuid = DataHandler.getUser(context).userGuid;
                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(photoPropertiesToSend));
                    Call<Void> call = RetrofitModule.getBaseService(context).setPhotoProperties(requestBody);
                    Response<Void> response = call.execute();
                    return response.code() == 200;
                }
                catch (Exception e)
                {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (dataHandlerListener != null)
                {
                    if (result)
                    {
                        dataHandlerListener.onSuccess();
                    }
                    else
                    {
                        dataHandlerListener.onFail();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callback for getPhotoTags. Like the other result listeners, it gets a failure object with
     * success false instead of null when the request fails.
     */
    public interface PhotoTagsListener
    {
        void onComplete(PhotoTagsResult photoTagsResult);
    }

    /**
     * minDate lets the server limit the returned tags by date; numberOfResults caps how many come
     * back. Both are forwarded without checks.
     */
    public static void getPhotoTags(final Context context, final String photoURL, final int numberOfResults, final Date minDate, final PhotoTagsListener photoTagsListener)
    {
        new AsyncTask<Boolean, PhotoTagsResult, PhotoTagsResult>()
        {
            @Override
            protected PhotoTagsResult doInBackground(Boolean... params)
            {
                try
                {
                    // minDate is formatted by DateTimeUtils.convertDateToApiString before being
                    // sent. Any exception from that conversion lands in the catch and is reported
                    // as an unsuccessful result.
                    Call<PhotoTagsResult> call = RetrofitModule.getBaseService(context).getPhotoTags(DataHandler.getUser(context).userGuid, photoURL, numberOfResults, DateTimeUtils.convertDateToApiString(minDate));
                    Response<PhotoTagsResult> response = call.execute();
                    if (response.code() == 200)
                    {
                        return response.body();
                    }
                    else
                    {
                        PhotoTagsResult photoTagsResult = new PhotoTagsResult();
                        photoTagsResult.success = false;
                        return photoTagsResult;
                    }
                }
                catch (Exception e)
                {
                    PhotoTagsResult photoTagsResult = new PhotoTagsResult();
                    photoTagsResult.success = false;
                    return photoTagsResult;
                }
            }

            @Override
            protected void onPostExecute(PhotoTagsResult result)
            {
                if (photoTagsListener != null)
                {
                    photoTagsListener.onComplete(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface PhotoQuestionListener
    {
        void onComplete(PhotoQuestionResult photoQuestionResult);
    }

    /**
     * Fetches the question attached to one photo for the current user. It follows the same
     * 200-or-failure-object pattern as the other fetches.
     */
    public static void getPhotoQuestion(final Context context, final String photoURL, final PhotoQuestionListener photoQuestionListener)
    {
        new AsyncTask<Boolean, PhotoQuestionResult, PhotoQuestionResult>()
        {
            @Override
            protected PhotoQuestionResult doInBackground(Boolean... params)
            {
                try
                {
                    // The photo is identified only by its URL string, which is passed through
                    // without checks or encoding here.
                    Call<PhotoQuestionResult> call = RetrofitModule.getBaseService(context).getPhotoQuestion(DataHandler.getUser(context).userGuid, photoURL);
                    Response<PhotoQuestionResult> response = call.execute();
                    if (response.code() == 200)
                    {
                        return response.body();
                    }
                    else
                    {
                        PhotoQuestionResult photoQuestionResult = new PhotoQuestionResult();
                        photoQuestionResult.success = false;
                        return photoQuestionResult;
                    }
                }
                catch (Exception e)
                {
                    PhotoQuestionResult photoQuestionResult = new PhotoQuestionResult();
                    photoQuestionResult.success = false;
                    return photoQuestionResult;
                }
            }

            @Override
            protected void onPostExecute(PhotoQuestionResult result)
            {
                if (photoQuestionListener != null)
                {
                    photoQuestionListener.onComplete(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface PhotoCommentsListener
    {
        void onComplete(PhotoCommentsResult photoCommentsResult);
    }

    /**
     * Loads the comments on a photo as seen by the current user; the user guid comes from getUser,
     * not from the caller.
     */
    public static void getPhotoComments(final Context context, final String photoURL, final PhotoCommentsListener photoCommentsListener)
    {
        new AsyncTask<Boolean, PhotoCommentsResult, PhotoCommentsResult>()
        {
            @Override
            protected PhotoCommentsResult doInBackground(Boolean... params)
            {
                try
                {
                    Call<PhotoCommentsResult> call = RetrofitModule.getBaseService(context).getPhotoComments(DataHandler.getUser(context).userGuid, photoURL);
                    Response<PhotoCommentsResult> response = call.execute();
                    // A non-200 status and an exception both produce a new result with success
                    // false, so callers check that flag rather than testing for null.
                    if (response.code() == 200)
                    {
                        return response.body();
                    }
                    else
                    {
                        PhotoCommentsResult photoCommentsResult = new PhotoCommentsResult();
                        photoCommentsResult.success = false;
                        return photoCommentsResult;
                    }
                }
                catch (Exception e)
                {
                    PhotoCommentsResult photoCommentsResult = new PhotoCommentsResult();
                    photoCommentsResult.success = false;
                    return photoCommentsResult;
                }
            }

            @Override
            protected void onPostExecute(PhotoCommentsResult result)
            {
                if (photoCommentsListener != null)
                {
                    photoCommentsListener.onComplete(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface OwnPhotoCommentsListener
    {
        void onComplete(OwnPhotoCommentsResult ownPhotoCommentsResult);
    }

    /**
     * Separate from getPhotoComments: this calls the service's getOwnPhotoComments endpoint and
     * returns its own result type, with the same guid and URL arguments.
     */
    public static void getOwnPhotoComments(final Context context, final String photoURL, final OwnPhotoCommentsListener ownPhotoCommentsListener)
    {
        new AsyncTask<Boolean, OwnPhotoCommentsResult, OwnPhotoCommentsResult>()
        {
            @Override
            protected OwnPhotoCommentsResult doInBackground(Boolean... params)
            {
                try
                {
                    Call<OwnPhotoCommentsResult> call = RetrofitModule.getBaseService(context).getOwnPhotoComments(DataHandler.getUser(context).userGuid, photoURL);
                    Response<OwnPhotoCommentsResult> response = call.execute();
                    if (response.code() == 200)
                    {
                        return response.body();
                    }
                    else
                    {
                        OwnPhotoCommentsResult ownPhotoCommentsResult = new OwnPhotoCommentsResult();
                        ownPhotoCommentsResult.success = false;
                        return ownPhotoCommentsResult;
                    }
                }
                catch (Exception e)
                {
                    OwnPhotoCommentsResult ownPhotoCommentsResult = new OwnPhotoCommentsResult();
                    ownPhotoCommentsResult.success = false;
                    return ownPhotoCommentsResult;
                }
            }

            @Override
            protected void onPostExecute(OwnPhotoCommentsResult result)
            {
                if (ownPhotoCommentsListener != null)
                {
                    ownPhotoCommentsListener.onComplete(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface PhotoDisapprovalReasonListener
    {
        void onComplete(PhotoDisapprovalReasonResult photoDisapprovalReasonResult);
    }

    /**
     * Fetches the server's disapproval reason for one photo. The result object carries whatever
     * the server sends, or a failure flag when the request does not succeed.
     */
    public static void getPhotoDisapprovalReason(final Context context, final String photoURL, final PhotoDisapprovalReasonListener photoDisapprovalReasonListener)
    {
        new AsyncTask<Boolean, PhotoDisapprovalReasonResult, PhotoDisapprovalReasonResult>()
        {
            @Override
            protected PhotoDisapprovalReasonResult doInBackground(Boolean... params)
            {
                try
                {
                    // The guid sent is the cached user's; if no profile was ever saved, getUser
                    // supplies it from the preference default.
                    Call<PhotoDisapprovalReasonResult> call = RetrofitModule.getBaseService(context).getPhotoDisapprovalReason(DataHandler.getUser(context).userGuid, photoURL);
                    Response<PhotoDisapprovalReasonResult> response = call.execute();
                    if (response.code() == 200)
                    {
                        return response.body();
                    }
                    else
                    {
                        PhotoDisapprovalReasonResult photoDisapprovalReasonResult = new PhotoDisapprovalReasonResult();
                        photoDisapprovalReasonResult.success = false;
                        return photoDisapprovalReasonResult;
                    }
                }
                catch (Exception e)
                {
                    PhotoDisapprovalReasonResult photoDisapprovalReasonResult = new PhotoDisapprovalReasonResult();
                    photoDisapprovalReasonResult.success = false;
                    return photoDisapprovalReasonResult;
                }
            }

            @Override
            protected void onPostExecute(PhotoDisapprovalReasonResult result)
            {
                if (photoDisapprovalReasonListener != null)
                {
                    photoDisapprovalReasonListener.onComplete(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface NextPhotoListener
    {
        void onComplete(NextPhotoResult nextPhotoResult);
    }

    /**
     * Requests numberOfPhotos photos, filtered by the gender string, for the current user to see
     * next. Both values go to the server unchecked.
     */
    public static void getNextPhoto(final Context context, final String gender, final int numberOfPhotos, final NextPhotoListener nextPhotoListener)
    {
        new AsyncTask<Boolean, NextPhotoResult, NextPhotoResult>()
        {
            @Override
            protected NextPhotoResult doInBackground(Boolean... params)
            {
                try
                {
                    // The service method is named getNextphoto, with a lowercase p, unlike this
                    // wrapper.
                    Call<NextPhotoResult> call = RetrofitModule.getBaseService(context).getNextphoto(DataHandler.getUser(context).userGuid, gender, numberOfPhotos);
                    Response<NextPhotoResult> response = call.execute();
                    if (response.code() == 200)
                    {
                        return response.body();
                    }
                    else
                    {
                        NextPhotoResult nextPhotoResult = new NextPhotoResult();
                        nextPhotoResult.success = false;
                        return nextPhotoResult;
                    }
                }
                catch (Exception e)
                {
                    NextPhotoResult nextPhotoResult = new NextPhotoResult();
                    nextPhotoResult.success = false;
                    return nextPhotoResult;
                }
            }

            @Override
            protected void onPostExecute(NextPhotoResult result)
            {
                // With a null listener, the result is simply dropped after the request completes.
                if (nextPhotoListener != null)
                {
                    nextPhotoListener.onComplete(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the tags the current user chose for one photo. The tags parameter hides the static
     * tags field inside this method, so the request sends the caller's list, not the cached tag
     * list.
     */
    public static void addUserPhotoTags(final Context context, final String photoURL, final ArrayList<String> tags, final DataHandlerListener dataHandlerListener)
    {
        new AsyncTask<Boolean, Boolean, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Boolean... params)
            {
                try
                {
                    UserPhotoTagsToSend userPhotoTagsToSend = new UserPhotoTagsToSend();
                    userPhotoTagsToSend.photoURL = photoURL;
                    userPhotoTagsToSend.userGuid = DataHandler.getUser(context).userGuid;
                    // The list reference is stored in the request object and serialized later in
                    // doInBackground, so changes the caller makes before the worker reaches the
                    // Gson call would be sent.
                    userPhotoTagsToSend.tags = tags;
                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(userPhotoTagsToSend));
                    Call<Void> call = RetrofitModule.getBaseService(context).addUserPhotoTags(requestBody);
                    Response<Void> response = call.execute();
                    return response.code() == 200;
                }
                catch (Exception e)
                {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (dataHandlerListener != null)
                {
                    if (result)
                    {
                        dataHandlerListener.onSuccess();
                    }
                    else
                    {
                        dataHandlerListener.onFail();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts one comment on a photo in the current user's name. The text is sent as given, with no
     * trimming or length check here.
     */
    public static void addPhotoComment(final Context context, final String photoURL, final String photoCommentText, final DataHandlerListener dataHandlerListener)
    {
        new AsyncTask<Boolean, Boolean, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Boolean... params)
            {
                try
                {
                    PhotoCommentToSend photoCommentToSend = new PhotoCommentToSend();
                    photoCommentToSend.photoURL = photoURL;
                    photoCommentToSend.userGuid = DataHandler.getUser(context).userGuid;
                    photoCommentToSend.photoCommentText = photoCommentText;
                    // Gson escapes the comment text as a JSON string, so quotes or line breaks in
                    // it do not break the body.
                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(photoCommentToSend));
                    Call<Void> call = RetrofitModule.getBaseService(context).addPhotoComment(requestBody);
                    Response<Void> response = call.execute();
                    return response.code() == 200;
                }
                catch (Exception e)
                {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (dataHandlerListener != null)
                {
                    if (result)
                    {
                        dataHandlerListener.onSuccess();
                    }
                    else
                    {
                        dataHandlerListener.onFail();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Records a named app event for the current user. Callers that don't care about the outcome
     * can pass a null listener and ignore it.
     */
    public static void addAppEvent(final Context context, final String appEventName, final DataHandlerListener dataHandlerListener)
    {
        new AsyncTask<Boolean, Boolean, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Boolean... params)
            {
                try
                {
                    AppEvent appEvent = new AppEvent();
                    // The user's guid is read inside doInBackground, so the event is tied to
                    // whichever user is cached when the worker runs, not when addAppEvent was
                    // called.
                    appEvent.userGuid = DataHandler.getUser(context).userGuid;
                    appEvent.appEventName = appEventName;
                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(appEvent));
                    Call<Void> call = RetrofitModule.getBaseService(context).addAppEvent(requestBody);
                    Response<Void> response = call.execute();
                    return response.code() == 200;
                }
                catch (Exception e)
                {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (dataHandlerListener != null)
                {
                    if (result)
                    {
                        dataHandlerListener.onSuccess();
                    }
                    else
                    {
                        dataHandlerListener.onFail();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /* Tags */

    public static void setTags(final Context context, final ArrayList<Tag> tags)
    {
        // The field is set before the preference is written, so getTags returns the new list from
        // memory at once. The stored JSON keeps the list across process restarts.
        DataHandler.tags = tags;

        SharedPrefsUtils.updateStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_TAGS, new Gson().toJson(tags));
    }

    /**
     * Returns the cached list when present. Otherwise it parses the JSON stored by setTags, or the
     * preference default when nothing has been stored yet.
     */
    public static ArrayList<Tag> getTags(final Context context)
    {
        if (tags == null)
        {
            // This local String hides the static tags field for the rest of the block. The parsed
            // list is returned without being stored in the field, so until setTags runs, each call
            // reads and parses the preference again and returns a new list.
            String tags = SharedPrefsUtils.getStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_TAGS, SharedPrefsUtils.SHARED_PREF_TAGS_DEFAULT);
            // TypeToken supplies the full generic type List<Tag>, so Gson builds Tag objects
            // instead of generic maps. The result is then returned as an ArrayList<Tag>.
            return new Gson().fromJson(tags, new TypeToken<List<Tag>>() {}.getType());
        }
        else
        {
            return tags;
        }
    }

    /* User */

    private static synchronized void setUser(final Context context, final User user)
    {
        // The cached field is replaced first and then the five profile fields are written one by
        // one. Because the whole method holds the class lock, getUser can't run between these
        // steps.
        DataHandler.user = user;

        // Each field goes to its own preference key, and getUser reads the same five keys back. A
        // field added to this list must also be added there, or it will be lost after a restart.
        SharedPrefsUtils.updateStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_USER_GUID, user.userGuid);
        SharedPrefsUtils.updateStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_LOCATION_CODE, user.locationCode);
        SharedPrefsUtils.updateStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_AGE, user.age);
        SharedPrefsUtils.updateStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_MY_GENDER, user.gender);
        SharedPrefsUtils.updateStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_PUSH_TOKEN, user.pushToken);
    }

    /**
     * Never returns null. When nothing is cached, it builds a User from the five stored
     * preferences, using SharedPrefsUtils defaults for any missing key, and caches it. It
     * therefore also returns a User when no profile was ever saved.
     */
    public static synchronized User getUser(final Context context)
    {
        if (user == null)
        {
            String userGuid = SharedPrefsUtils.getStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_USER_GUID, SharedPrefsUtils.SHARED_PREF_USER_GUID_DEFAULT);
            String myLocation = SharedPrefsUtils.getStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_LOCATION_CODE, SharedPrefsUtils.SHARED_PREF_LOCATION_CODE_DEFAULT);
            String myAge = SharedPrefsUtils.getStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_AGE, SharedPrefsUtils.SHARED_PREF_AGE_DEFAULT);
            String myGender = SharedPrefsUtils.getStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_MY_GENDER, SharedPrefsUtils.SHARED_PREF_MY_GENDER_DEFAULT);
            String pushToken = SharedPrefsUtils.getStringSharedPrefsDefault(context, SharedPrefsUtils.SHARED_PREF_PUSH_TOKEN, SharedPrefsUtils.SHARED_PREF_PUSH_TOKEN_DEFAULT);

            User user = new User();
            user.userGuid = userGuid;
            user.locationCode = myLocation;
            user.age = myAge;
            user.gender = myGender;
            user.pushToken = pushToken;

            // Caching here means later calls skip the preference reads. Holding the class lock
            // keeps this step from replacing a user that setUser stored while the preferences were
            // being read.
            DataHandler.user = user;

            return user;
        }
        else
        {
            return user;
        }
    }

}
