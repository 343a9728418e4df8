/*
 * Shows the signed-in account's name, email, phone and avatar, all taken from the REST manager's
 * account info, and lets the user switch between a read view and a set of edit fields. Tapping the
 * avatar, or its change button, opens a menu with three actions: start a gallery pick, start a
 * camera capture (both through startActivityForResult), or send an empty upload that removes the
 * avatar. onActivityResult turns the returned picture into a resized Bitmap in mImage, and
 * setNewImage compresses it to JPEG and uploads it while a progress dialog is shown. That dialog
 * is closed, through mHandler, when onResponse receives the upload-avatar completion event.
 * mFilePath and mImageCaptureUri carry the chosen file from the request to its result.
 */
package com.velrebex.core.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrebex.core.R;
import com.velrebex.core.interfaces.RestResponseHandlerInterface;
import com.velrebex.core.jni.JAccountInfo;
import com.velrebex.core.jni.JFacade;
import com.velrebex.core.jni.JRestEvent;
import com.velrebex.core.util.AvatarUtil;
import com.velrebex.core.util.CameraUtil;
import com.velrebex.core.util.DialogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyInfoFragment extends BaseAppFragment implements RestResponseHandlerInterface
{
    /**
     * Request codes that onActivityResult uses to tell a gallery result (1000) from a camera
     * result (1100), so the two values must stay different.
     */
    public static final int SELECT_PICTURE_INCREMENT = 1000;
    public static final int CAPTURE_PICTURE_INCREMENT = 1100;

    /**
     * Set to the camera output file in takePhoto, or to the picked item's data URI on KitKat and
     * later. Its current value is also passed as EXTRA_OUTPUT to the gallery pick intent.
     */
    protected Uri mImageCaptureUri;

    /**
     * Path of the current image source. It is written by createImageFile and takePhoto for the
     * camera, and by onActivityResult from the resolved gallery URI. A null value after a gallery
     * pick means the path could not be resolved.
     */
    protected String mFilePath;
    /**
     * Current avatar bitmap. While it is non-null, the avatar menu also offers a delete item.
     */
    protected Bitmap mImage;

    private TextView mNameText;
    private TextView mEmailText;
    private TextView mPhoneText;
    private EditText mFNameEdit;
    private EditText mLNameEdit;
    private EditText mPhoneEdit;

    private View mMenu;
    private ImageView mAvatarImage;
    /**
     * Shown while account info is not yet available; initData shows either this view or
     * mInfoContainer, never both.
     */
    private View mDrawerProgressContainer;
    private View mInfoContainer;
    private View mEditButton;

    private View mCancelBtn;
    private View mDoneBtn;

    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // initUi needs the inflated view, and it also fills the fields from the account info.
        View view = inflater.inflate(R.layout.fragment_my_info, container, false);
        initUi(view);

        return view;
    }

    /**
     * Before KitKat this uses ACTION_GET_CONTENT, and from KitKat on it uses ACTION_PICK. Either
     * intent is wrapped in a chooser and sent with SELECT_PICTURE_INCREMENT. If starting the
     * activity throws, the exception is printed and no picker opens.
     */
    protected void selectPhotoFromGallery() 
    {
        try
        {
            final Intent intent = new Intent();
            
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) 
            {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.complete_action_using)),SELECT_PICTURE_INCREMENT);
            } 
            else 
            {
                Intent pickIntent = new Intent(Intent.ACTION_PICK);            
                pickIntent.setType("image/*");
                pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(Intent.createChooser(pickIntent, getString(R.string.complete_action_using)),SELECT_PICTURE_INCREMENT);
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates an empty, uniquely named JPEG file in the account's media directory. The name is
     * "JPEG_", then a yyyyMMdd_HHmmss stamp, then "_", then the random part that createTempFile
     * adds, and it ends in ".jpg".
     */
    private File createImageFile() throws IOException 
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = null;
    
        // Expects account info to be loaded already, because getId is called on it without a null
        // check.
        String account = JFacade.getInstance().getRestManager().getAccountInfo().getId();
                
        if(account != null)
        {
            String stDir = AvatarUtil.mediaDirectoryForAccount(account,getActivity());
        
            // If no media directory is found, storageDir stays null, and File.createTempFile then
            // uses the system default temp directory.
            if(stDir!=null)
                storageDir = new File(stDir);
        }
        else
        {
            String stDir = AvatarUtil.mediaDirectoryForAccount(null,getActivity());
            storageDir = new File(stDir);
        }
            
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );

        // Records the file as a "file:" path; takePhoto replaces this right away with the plain
        // path.
        mFilePath = "file:" + image.getAbsolutePath();
        return image;
    }

    protected void takePhoto() 
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        // Continues only if some app can handle ACTION_IMAGE_CAPTURE. Otherwise nothing starts and
        // no message is shown.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) 
        {
            File photoFile = null;
            
            try 
            {
                photoFile = createImageFile();
            } 
            catch (IOException ex) 
            {
                // Error occurred while creating the File
            }
            
            // Continue only if the File was successfully created
            if (photoFile != null) 
            {
                // The URI and path are stored before the camera starts, so that onActivityResult
                // can read the full-size image from mFilePath. The camera is asked to write that
                // image into this file through EXTRA_OUTPUT.
                mImageCaptureUri = Uri.fromFile(photoFile);
                mFilePath = photoFile.getPath();
           
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,mImageCaptureUri);
                startActivityForResult(takePictureIntent, CAPTURE_PICTURE_INCREMENT);
            }
        }
    }

    /**
     * If mImage is null, resizing failed, so nothing is uploaded and a thumbnail error is shown
     * instead. Otherwise the bitmap is compressed to JPEG at quality 100 and the bytes go to
     * sendReqUploadAvatar. A return code of 0 means the request was sent, and a progress dialog
     * stays open until onRestEventUploadAvatar cancels it. Any other code clears mImage and shows
     * an error.
     */
    private void setNewImage()
    {
        if(mImage!=null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
            mImage.compress(Bitmap.CompressFormat.JPEG,100,baos);

            byte[] array = baos.toByteArray();

            int code = JFacade.getInstance().getRestManager().sendReqUploadAvatar("image/png",array);
            
            if(code==0)
            {
                String progress = getString(R.string.uploading_photo);
                showProgressDialog(progress);
            }
            else
            {
                mImage = null;
                DialogUtil.showAlertDialog(getMainActivity(),getString(R.string.error_uploading_photo));
            }

            // Runs in both upload branches, so after a failed send the ImageView is set to null
            // and the avatar is cleared.
            mAvatarImage.setImageBitmap(mImage);
        }
        else
        {
            DialogUtil.showAlertDialog(getActivity(),getString(R.string.error_creating_picture_thumbnail));
        }
    }

    /**
     * Opens the picked URI read-only through the content resolver and decodes a resized bitmap
     * from it. From Android N on, only the file descriptor is read. On older versions mFilePath is
     * tried first, and the descriptor is used if that gives null. The descriptor is closed before
     * setNewImage. If opening or reading fails, the error is printed and nothing is uploaded or
     * shown.
     */
    private void handleImagePick(Intent data)
    {
        try 
        {
             ParcelFileDescriptor parcelFileDescriptor =
                 getActivity().getContentResolver().openFileDescriptor(data.getData(), "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap image = null;

            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N)
            {
                image = AvatarUtil.getResizedBitmap(fileDescriptor);
            }
            else
            {
                if(mFilePath!=null)
                    image = AvatarUtil.getResizedBitmap(mFilePath);

                if(image==null)
                    image = AvatarUtil.getResizedBitmap(fileDescriptor);
            }

            mImage = image;
            parcelFileDescriptor.close();

            setNewImage();
        } 
        catch(FileNotFoundException e) 
        {
            e.printStackTrace();
        } 
        catch(IOException e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if the fragment is detached or the result is not RESULT_OK. A gallery result
     * from KitKat on resolves the file path and hands the intent to handleImagePick. Before KitKat
     * it decodes from the path, and if that gives null it falls back to the URI. A camera result
     * reads the file whose path takePhoto stored.
     */
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);

        if(getActivity()!=null)
        {
            if(requestCode==SELECT_PICTURE_INCREMENT)
            {
                if(resultCode==getActivity().RESULT_OK)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
                    {
                        if(data!=null)
                        {
                            mFilePath = AvatarUtil.getPath(getActivity(),data.getData());
                            // Kept so the picked item's URI is stored as the current image URI.
                            mImageCaptureUri = data.getData();

                            if(mFilePath==null)
                            {
                                String errMsg = getString(R.string.error_creating_picture_thumbnail);

                                // When the URI begins with that gallery provider's prefix, the
                                // more specific access-content message replaces the thumbnail
                                // error. The do-while body runs exactly once.
                                if(data.getData().toString().startsWith("content://com.google.android.gallery3d"))
                                do { errMsg = getString(R.string.error_access_content); } while(false);

                                DialogUtil.showAlertDialog(getActivity(),errMsg);
                            }
                            else
                            {
                                handleImagePick(data);
                            }
                        }
                    }
                    else
                    {
                        if(data!=null)
                        {
                            mFilePath = AvatarUtil.getPath(getActivity(),data.getData());
                            
                            if(mFilePath==null)
                            {
                                String errMsg = getString(R.string.error_creating_picture_thumbnail);

                                if(data.getData().toString().startsWith("content://com.google.android.gallery3d"))
                                do { errMsg = getString(R.string.error_access_content); } while(false);

                                DialogUtil.showAlertDialog(getActivity(),errMsg);
                            }
                            else
                            {
                                // Decodes from the resolved path first; if that returns null, it
                                // falls back to decoding through the content URI.
                                Bitmap image = AvatarUtil.getResizedBitmap(mFilePath);
            
                                if(image==null)
                                    image = AvatarUtil.getBitmapDescriptor(getMainActivity(),data.getData());

                                mImage = image;

                                setNewImage();
                            }
                        }
                    }
                }
            }
            else if(requestCode==CAPTURE_PICTURE_INCREMENT)
            {
                if(resultCode==getActivity().RESULT_OK)
                {
                    // A null mFilePath here leaves no file to decode, so only the thumbnail error
                    // is shown.
                    if(mFilePath==null)
                    {
                        DialogUtil.showAlertDialog(getActivity(),getString(R.string.error_creating_picture_thumbnail));
                    }
                    else
                    {
                        Bitmap image = AvatarUtil.getResizedBitmap(mFilePath);
            
                        // The camera may return no intent when the output file was given
                        if(image==null && data!=null)
                            image = AvatarUtil.getBitmapDescriptor(getMainActivity(),data.getData());

                        mImage = image;

                        setNewImage();
                    }
                }
            }
        }
    }

    /**
     * Builds the menu items at run time. Position 0 is the gallery and position 1 is the camera.
     * Position 2 is delete when an avatar exists, and is Cancel otherwise. Because case 2 checks
     * mImage again, choosing Cancel at position 2 does nothing. When delete is present, Cancel
     * sits at position 3 and falls to default.
     */
    private void updateAvatar()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.please_select_option));
        ArrayList <String> itemsAr = new ArrayList <String>();
        
        itemsAr.add(getString(R.string.choose_from_gallery));
        itemsAr.add(getString(R.string.take_photo));
        
        if(mImage!=null)
            itemsAr.add(getString(R.string.delete_photo));
        
        itemsAr.add(getString(R.string.cancel));
        
        final String items[] = new String[itemsAr.size()];
        itemsAr.toArray(items);

        builder.setItems(items, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                switch(which)
                {
                    case 0:
                        selectPhotoFromGallery();
                        break;
                    case 1:
                        takePhoto();
                        break;
                    case 2:
                    {
                        if(mImage!=null)
                        {
                            // Removal goes through the same upload call, with an empty content
                            // type and a zero-length byte array, so its completion also closes the
                            // progress dialog through onResponse. The local avatar is cleared
                            // whether or not the request was sent.
                            int code = JFacade.getInstance().getRestManager().sendReqUploadAvatar("",new byte[0]);
            
                            if(code==0)
                            {
                                String progress = getString(R.string.deleting_photo);
                                showProgressDialog(progress);
                            }
         
                            mImage = null;
                            mAvatarImage.setImageResource(R.drawable.no_avatar);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        
        builder.create().show();
    }

    /**
     * Connects the avatar image and the change-photo button to the same menu, and the edit, cancel
     * and done buttons to setEditMode. The menu button opens the left drawer only when the host is
     * a BaseActivity. The edit button starts hidden. The method ends with initData, so the views
     * are filled as soon as they are found.
     */
    protected void initUi(View view) 
    {
        mDrawerProgressContainer = view.findViewById(R.id.progressDrawerContainer);
        mInfoContainer = view.findViewById(R.id.infoContainer);
        
        mAvatarImage = (ImageView)view.findViewById(R.id.avatarDrawerImage);
        mAvatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateAvatar();
            }
        });

        ImageView changeAvatarBtn = (ImageView)view.findViewById(R.id.btnChangePhoto);
        changeAvatarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateAvatar();
            }
        });

        mNameText = (TextView)view.findViewById(R.id.name);
        mEmailText = (TextView)view.findViewById(R.id.email);
        mPhoneText = (TextView)view.findViewById(R.id.phone);

        mEditButton = view.findViewById(R.id.editButton);
        mEditButton.setVisibility(View.GONE);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setEditMode(true);
            }
        });

        mMenu = view.findViewById(R.id.menuButton);
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(getActivity() instanceof BaseActivity)
                {
                    BaseActivity baseActivity = (BaseActivity) getActivity();
                    baseActivity.getDrawerLayout().openDrawer(Gravity.LEFT);
                }
            }
        });

        mCancelBtn = view.findViewById(R.id.cancelButton);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditMode(false);
            }
        });
        mDoneBtn = view.findViewById(R.id.submitButton);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        mFNameEdit = (EditText) view.findViewById(R.id.editFirstName);
        setDrawable(mFNameEdit,R.drawable.ic_name);
        mLNameEdit = (EditText) view.findViewById(R.id.editLastName);
        setDrawable(mLNameEdit,R.drawable.ic_name);
        mPhoneEdit = (EditText) view.findViewById(R.id.editPhoneNumber);
        setDrawable(mPhoneEdit,R.drawable.ic_phone_number);

        initData();
    }

    /**
     * With no main activity, this reports the press as handled and does nothing else. Otherwise it
     * pops only this fragment from the back stack, hides the keyboard and returns false.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        if (getMainActivity() == null)
        {
            handled = true;
        } else
        {
            getMainActivity().removeOnlyLastFromBackstack(false);
            getMainActivity().hideKeyboard();
        }

        return handled;
    }

    /**
     * From API 22 (LOLLIPOP_MR1) on, uses getDrawable with a null theme; below that it uses the
     * one-argument form. Either way the icon goes at the start, left of the text.
     */
    private void setDrawable(EditText view, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(id, null), null, null, null);
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(id), null, null, null);
        }
    }

    /**
     * Pressing Done returns the screen to read mode through setEditMode(false).
     */
    private void submit(){
        setEditMode(false);
    }

    /**
     * Switches two groups in opposite directions: the read group (edit button, menu and the three
     * text views) and the edit group (cancel, done and the three edit fields). Exactly one group
     * is visible afterwards.
     */
    private void setEditMode(boolean isEditing){
        int visibilityReadMode = isEditing ? View.GONE : View.VISIBLE;
        int visibilityEditing = isEditing ? View.VISIBLE : View.GONE;
        mEditButton.setVisibility(visibilityReadMode);
        mMenu.setVisibility(visibilityReadMode);

        mNameText.setVisibility(visibilityReadMode);
        mEmailText.setVisibility(visibilityReadMode);
        mPhoneText.setVisibility(visibilityReadMode);

        mCancelBtn.setVisibility(visibilityEditing);
        mDoneBtn.setVisibility(visibilityEditing);

        mFNameEdit.setVisibility(visibilityEditing);
        mLNameEdit.setVisibility(visibilityEditing);
        mPhoneEdit.setVisibility(visibilityEditing);
    }

    /**
     * When account info exists, shows the info container and fills both the text views and the
     * edit fields from it. The display name is the first name, a space, then the last name. For
     * example, "" and "" give " ", which trims to empty, so the agent string is shown instead.
     */
    protected void initData()
    {
        String email = null;
        String name = null;

        JAccountInfo info = JFacade.getInstance().getRestManager().getAccountInfo();

        if(info!=null)
        {
            email = info.getEmail();
            name = info.getFirstName()+" "+info.getLastName();
            if(name.trim().length() == 0){
                name = getResources().getString(R.string.agent);
            }

            mDrawerProgressContainer.setVisibility(View.GONE);
            mInfoContainer.setVisibility(View.VISIBLE);

            mNameText.setText(name);
            mFNameEdit.setText(info.getFirstName());
            mLNameEdit.setText(info.getLastName());
            mEmailText.setText(email);
            mPhoneText.setText(info.getPhone());
            mPhoneEdit.setText(info.getPhone());

            // The avatar arrives as a Base64 string. If it is missing or cannot be decoded, the
            // no_avatar drawable is shown and mImage stays null, so the menu offers no delete
            // item.
            String base64 = JFacade.getInstance().getRestManager().getAccountInfo().getAvatar();

            if(base64!=null)
            {
                mImage = CameraUtil.decodeBitmapFromString(base64);
                
                if(mImage!=null)
                    mAvatarImage.setImageBitmap(mImage);
                else
                    mAvatarImage.setImageResource(R.drawable.no_avatar);
            }
            else
            {
                mAvatarImage.setImageResource(R.drawable.no_avatar);
            }
        }
        else
        {
            mDrawerProgressContainer.setVisibility(View.VISIBLE);
            mInfoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The error code is not used: success and failure both just close the progress dialog. The
     * close is posted through mHandler; when mHandler is null, the dialog stays open.
     */
    protected void onRestEventUploadAvatar(long error)
    {
        if(mHandler!=null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    MyInfoFragment.this.cancelProgressDialog();
                }
            });
        }
    }

    /**
     * Handles only completion events for the upload-avatar action. This covers both setting and
     * removing the avatar, because both go through sendReqUploadAvatar.
     */
    @Override
    public void onResponse(String url, JRestEvent event)
    {
        if(event.getType()==JRestEvent.Type.ActionCompletion)
        {
            if(event.getAction()==JRestEvent.Action.ActionUploadAvatar)
            {
                onRestEventUploadAvatar(event.getErrorCode());
            }
        }
    }
}
