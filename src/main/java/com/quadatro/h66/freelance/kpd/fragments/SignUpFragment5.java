/*
 * Collects the last sign-up step: a profile photo taken with the camera or picked from the
 * gallery. Each button checks runtime permissions through MarshMallowPermission and starts an
 * activity for result. onActivityResult turns the result into a file path in img_url, shows a
 * 100×100 preview with Picasso and stores the path via setParams. checkParams then requires a path
 * whose file exists and is not over 2,000,000 bytes. The camera's target file is kept in
 * lastPhotoTaken across recreation, because its result arrives only after the camera returns.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.utils.MarshMallowPermission;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class SignUpFragment5 extends BaseSignUpFragment {

    private MarshMallowPermission mPermissions;

    /**
     * Request codes that tell the camera result (500) from the gallery result (501) in
     * onActivityResult.
     */
    private static final int SELECT_PHOTO = 500;
    private static final int SELECT_FROM_GALLERY = 501;

    /**
     * Absolute path of the chosen photo; unlike lastPhotoTaken, it is not put in the saved state.
     */
    private String img_url;
    /** Kept in the saved state, as the fragment may be recreated while the camera is open. */
    private File lastPhotoTaken;

    private CircleImageView userPhoto;

    private HashMap<String,String> paramMap = new HashMap<>();

    public static SignUpFragment5 newInstance() {
        return new SignUpFragment5();
    }
    public SignUpFragment5(){}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        View rootView = inflater.inflate(
        R.layout.fragment_sign_up_5, container, false);

        ButtonFlat fromCamera = (ButtonFlat)rootView.findViewById(R.id.uploadFromCamera);
        ButtonFlat fromGallery = (ButtonFlat)rootView.findViewById(R.id.uploadFromGallery);
        userPhoto = (CircleImageView) rootView.findViewById(R.id.userPhoto);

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

        mPermissions = new MarshMallowPermission(getActivity());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Restores the preview when the view is rebuilt while the fragment still holds a path.
        if(img_url != null && !img_url.equals("")){
            Picasso.with(getActivity()).load(new File(img_url)).placeholder(R.drawable.photo_loading)
                    .resize(100,100).into(userPhoto);
        }

    }

    public void getPhotoUsingCamera(){
        // Only one permission is requested per click: camera first, then storage on a later click.
        // The camera starts only when both are already granted.
        if(!mPermissions.checkPermissionForCamera()){
            mPermissions.requestPermissionForCamera();
        } else if(!mPermissions.checkPermissionForExternalStorage()){
            mPermissions.requestPermissionForExternalStorage();
        } else {
            Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = Utils.createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Stored before launching so the SELECT_PHOTO result can find the file, since
                    // the camera writes to the EXTRA_OUTPUT file rather than returning the image.
                    lastPhotoTaken = photoFile;
                    takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, SELECT_PHOTO);
                }
            }
        }
    }

    public void getPhotoUsingGallery(){
        // The gallery needs only storage permission; without it, the click just requests it.
        if(!mPermissions.checkPermissionForExternalStorage()){
            mPermissions.requestPermissionForExternalStorage();
        } else {
            Intent i = new Intent(
                    Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            );
            startActivityForResult(i, SELECT_FROM_GALLERY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery branch needs the returned Intent for its content Uri. The camera branch
        // below never reads data, because with EXTRA_OUTPUT the photo is already at
        // lastPhotoTaken.
        if (data != null && requestCode == SELECT_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();

            // Resolves the picked content Uri to a file path through the DATA column, since the
            // preview and the size check both work on File paths.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            if(cursor != null){
                boolean found = cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // An empty cursor, or one without a path, leaves the earlier photo standing.
                String picturePath = found && columnIndex != -1 ? cursor.getString(columnIndex) : null;
                cursor.close();
                if(picturePath != null){
                    img_url = picturePath;
                    Picasso.with(getActivity()).load(new File(img_url)).placeholder(R.drawable.photo_loading)
                            .resize(100,100).into(userPhoto);

                    setParams(img_url);
                }
            }

        } else {
            try {
                // A cancelled camera or a missing lastPhotoTaken leaves img_url unchanged, and any
                // exception here is only printed.
                if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK && lastPhotoTaken != null) {
                    img_url = lastPhotoTaken.getAbsolutePath();
                    Picasso.with(getActivity()).load(new File(img_url))
                            .placeholder(R.drawable.photo_loading).resize(100,100).into(userPhoto);
                    setParams(img_url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean checkParams() {
        boolean hasError = true;
        if( img_url != null && !img_url.equals("")){
            if(isTooLarge()){
                Toast.makeText(getActivity(),"File is too large or doesn't exist. Please check",Toast.LENGTH_SHORT).show();
            } else {
                setParams(img_url);
                hasError = false;
            }
        }
        return hasError;
    }

    public boolean isTooLarge(){
        //Check if size is more than 2mb
        File file = new File(img_url);

        // The limit is 2,000,000 bytes, not 2 MiB: a 2,050,000-byte file fails even though it is
        // under 2,097,152 bytes.
        return !file.exists() ||file.length() > 2000000L;
    }

    @Override
    public void setParams(String... strings) {
        // Only the file path is stored, under profile_display_picture.
        paramMap.put("profile_display_picture",strings[0]);
    }

    @Override
    public HashMap<String, String> getParams() {
        return paramMap;
    }
}
