/*
 * Lets the signed-in user pick a new profile picture from the camera or the gallery, preview it,
 * and upload it to the server. The camera and gallery buttons check permissions through
 * MarshMallowPermission and then start another activity. onActivityResult turns that activity's
 * result into a file path, held in img_url, and shows it in the circular preview. The update
 * button runs checkParams, which checks that path and the file size before starting the
 * UploadPhoto task. That task posts the file with the user's access token; on success it adds a
 * timestamp query to the stored picture URL, saves the user and calls back the host activity when
 * the dialog is dismissed.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.utils.MarshMallowPermission;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class UpdateDisplayPictureFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private User user;
    private CircleImageView userPhoto;
    /**
     * Local path of the picture chosen for upload. It is null until a camera or gallery result
     * arrives, and it is the only picture input checkParams and UploadPhoto read.
     */
    private String img_url;
    private CustomProgressDialog progressDialog;
    /**
     * The latest upload task, kept so that a new click or onDestroy can cancel one still running.
     */
    private UploadPhoto uploadPhoto;
    private MarshMallowPermission mPermissions;
    private static final String TAG = UpdateDisplayPictureFragment.class.getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    private static final int SELECT_PHOTO = 500;
    private static final int SELECT_FROM_GALLERY = 501;
    /**
     * Holds the camera output file between launching the camera and its result. With EXTRA_OUTPUT
     * set, the camera writes to this file and the result intent may carry no data. It is kept in
     * the saved state, as the fragment may be recreated while the camera is open.
     */
    private File lastPhotoTaken;

    public static UpdateDisplayPictureFragment newInstance() {
        UpdateDisplayPictureFragment fragment = new UpdateDisplayPictureFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public UpdateDisplayPictureFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output file, so a result that arrives after the fragment was
        // recreated still finds the photo.
        if (savedInstanceState != null) {
            lastPhotoTaken = (File) savedInstanceState.getSerializable("last_photo_taken");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("last_photo_taken", lastPhotoTaken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_update_display_picture, container, false);
        final ButtonFlat fromCamera = (ButtonFlat) rootView.findViewById(R.id.uploadFromCamera);
        final ButtonFlat fromGallery = (ButtonFlat) rootView.findViewById(R.id.uploadFromGallery);
        userPhoto = (CircleImageView) rootView.findViewById(R.id.userPhoto);
        // The user record is read once per view. UploadPhoto later takes its access token from it
        // and updates its picture URL.
        user = Utils.getUserRecord();
        // A missing or empty URL leaves the layout's own image in place instead of loading
        // anything.
        if (user.imgUrl != null && !user.imgUrl.equals("")){
            Picasso.with(getActivity()).load(user.imgUrl)
                    .placeholder(R.drawable.photo_loading)
                    .into(userPhoto);
        }

        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPhotoUsingCamera();
            }
        });
        fromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPhotoUsingGallery();
            }
        });

        final ButtonRectangle updateBtn = (ButtonRectangle) rootView.findViewById(R.id.update);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkParams();
            }
        });

        // The permission helper is created here, so the camera and gallery handlers work only
        // after the view exists.
        mPermissions = new MarshMallowPermission(getActivity());
        return rootView;
    }

    /**
     * Checks in order: a path must be chosen, then the file must exist and be within the size
     * limit. Only then does a new upload start, after cancelling one still running, so just the
     * latest click's task is tracked.
     */
    public void checkParams(){
        // Checks to make sure picture is selected //
        if (img_url == null || img_url.equals("")){
            Toast.makeText(getActivity(), "Please select a photo first", Toast.LENGTH_SHORT).show();
        } else if (isTooLarge()){
            Toast.makeText(getActivity(), "File is too large or doesn't exist. Please check", Toast
                    .LENGTH_SHORT).show();
        } else{
            if (uploadPhoto!=null && uploadPhoto.getStatus() ==  AsyncTask.Status.RUNNING){
                uploadPhoto.cancel(true);
            }
            uploadPhoto = new UploadPhoto();
            uploadPhoto.execute();
        }
    }

    /**
     * Returns true for a missing file as well as an oversize one, so checkParams reports both with
     * one message. The limit is 2,000,000 bytes: a 2,000,001-byte file is refused and a
     * 2,000,000-byte one passes.
     */
    public boolean isTooLarge(){
        File f = new File(img_url);
        // Checks if file exists or if it's larger than 2MB //
        return !f.exists() || f.length() > 2000000;
    }

    /**
     * Asks for one missing permission per click, camera first and then storage. The request does
     * not start the camera, so the user has to tap again after granting.
     */
    public void getPhotoUsingCamera() {
        if (!mPermissions.checkPermissionForCamera()){
            mPermissions.requestPermissionForCamera();
        } else if (!mPermissions.checkPermissionForExternalStorage()){
            mPermissions.requestPermissionForExternalStorage();
        } else{
            // Camera and storage permissions are granted //
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Without an app that handles image capture, the click does nothing.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = Utils.createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again",
                            Toast.LENGTH_SHORT).show();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Stored before launching, since the result intent need not say where the
                    // photo was written.
                    lastPhotoTaken = photoFile;
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, SELECT_PHOTO);
                }
            }
        }
    }

    public void getPhotoUsingGallery(){
        if (!mPermissions.checkPermissionForExternalStorage()){
            mPermissions.requestPermissionForExternalStorage();
        } else{
            Intent i = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, SELECT_FROM_GALLERY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful gallery pick with data reads a content URI here. Every other result,
        // including a cancelled pick and any camera result, falls to the else branch.
        if (data!=null && requestCode == SELECT_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            // The media DATA column is queried to turn the content URI into a file path, which
            // isTooLarge and the upload both need as a File.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            if (cursor!=null) {
                boolean found = cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // An empty cursor, or one without a path, leaves the earlier selection standing.
                String picturePath = found && columnIndex != -1 ? cursor.getString(columnIndex) : null;
                cursor.close();

                if (picturePath != null) {
                    img_url = picturePath;
                    Picasso.with(getActivity()).load(new File(img_url))
                            .placeholder(R.drawable.photo_loading)
                            .resize(100, 100)
                            .into(userPhoto);
                }
            }
        } else{
            try {
                // Only a successful camera result with a remembered output file sets the path; a
                // cancelled capture keeps the earlier selection.
                if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK &&
                        lastPhotoTaken!=null) {
                    img_url = lastPhotoTaken.getAbsolutePath();
                    Picasso.with(getActivity()).load(new File(img_url))
                            .placeholder(R.drawable.photo_loading)
                            .resize(100, 100)
                            .into(userPhoto);
                }
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener; otherwise attaching fails at once with a
        // message naming the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the success dialog's button skips the callback once the fragment is
        // detached.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // cancel(false) lets the running request finish but suppresses onPostExecute, so the
        // progress dialog is dismissed here.
        if (uploadPhoto!=null && uploadPhoto.getStatus() ==  AsyncTask.Status.RUNNING){
            uploadPhoto.cancel(false);
            progressDialog.destroyDialog();
        }
        super.onDestroy();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }

    /**
     * Uploads the selected picture as a multipart POST and reports the result on the UI thread.
     * doInBackground returns true or false from the server's status flag, or null when the request
     * or JSON parsing throws. onPostExecute picks its message from these three cases.
     */
    class UploadPhoto extends AsyncTask<String, Void, Boolean>{

        private String message;

        @Override
        protected void onPreExecute() {
            // The dialog is kept in the fragment field so that onDestroy can dismiss it while the
            // task is still running.
            progressDialog = new CustomProgressDialog(getActivity(), "Updating...Please Wait..",
                    true);
            progressDialog.showDialog();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.health.example/2/doctors/profile-dp");
            restClient.AddParam("access_token", user.accessToken);
            // The file is added only for a non-empty path; checkParams already requires one before
            // it starts the task.
            if (img_url!=null && !img_url.equals("")){
                restClient.AddFile("profile_display_picture", new File(img_url), "*");
            }
            Boolean b = null;
            try{
                restClient.Execute(RestClient.RequestMethod.MultiPartPOST);
                // The response must be JSON with a boolean status, and an error string is read
                // when status is false. Any missing key throws, which leaves b null.
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                if (jsonObject.getBoolean("status")){
                    message = "Update Successful";
                    b = true;
                } else{
                    message = jsonObject.getString("error");
                    b = false;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.destroyDialog();
            if (aBoolean!=null){
                if (aBoolean){
                    // Update the user URL // A user without a picture has none to refresh; the
                    // next sign-in brings the new one.
                    if (user.imgUrl != null && !user.imgUrl.equals("")) {
                        // Makes the URL differ from the one loaded before. When there is a query,
                        // everything after '?' is replaced, so "pic.jpg?1000" becomes "pic.jpg?"
                        // plus the current millis; when there is none, a '?' and the millis are
                        // appended.
                        int index = user.imgUrl.indexOf('?');
                        if (index != -1){
                            String img = user.imgUrl.substring(0, index + 1);
                            user.imgUrl = img + System.currentTimeMillis();
                        } else{
                            user.imgUrl += "?" + System.currentTimeMillis();
                        }
                    }
                    // The user is saved even when the URL was left unchanged.
                    user.save();
                    new AlertDialog.Builder(getActivity()).setMessage(message)
                            .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The listener is read at tap time, so a fragment detached
                                    // since the upload skips the callback.
                                    if (mListener!=null){
                                        mListener.onFragmentInteraction();
                                    }
                                }
                            })
                            .show();
                } else{
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
