/*
 * Shows one locally stored photo with its relative date, resort and caption, and lets the owning
 * user edit the caption, share it or delete it. onCreateView reads the photo and user ids from the
 * arguments, loads the Photo from local storage and renders it with setPhotoData. It then asks the
 * "Photos" endpoint for fresh data, saves the caption and url from the response into the local
 * Photo, and re-renders. The mEditing flag drives caption edit mode; the edit, save and cancel
 * handlers call the two show/hide helpers before flipping it. Sharing uses a ShareController from
 * the hosting PhotoDetailActivity, while deletion uses a DeletePhotoController whose callbacks
 * remove local records and close the activity.
 */
package com.obrenix.epicmix.photodetails;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.activities.PhotoDetailActivity;
import com.obrenix.epicmix.data.Album;
import com.obrenix.epicmix.data.Photo;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.UserFeedItem;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.controllers.DeletePhotoController;
import com.obrenix.epicmix.networking.controllers.ShareController;
import com.obrenix.epicmix.networking.controllers.SimplePostController;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.SimplePostRequest;
import com.obrenix.epicmix.networking.requests.listeners.DeletePhotoListener;
import com.obrenix.epicmix.utils.AlertUtils;
import com.obrenix.epicmix.utils.DateUtils;
import com.obrenix.epicmix.widgets.WebImageTouchView;

import java.sql.SQLException;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDetailFragment extends LoadDataFragment implements ShareController.OnShareListener, DeletePhotoListener {
	/**
	 * Bundle key under which the two-argument constructor stores the photo id that onCreateView
	 * reads back.
	 */
	public static final String EXTRA_PHOTOID = "photo_id";
	/**
	 * Key for the viewing user's id, which is compared with the photo owner's id and sent as
	 * userID in the refresh request.
	 */
	private static final String ARG_USER_ID = "user_id";

	// Required request parameters
	protected static final String PARAM_PHOTO_ID = "profileAssetId";
	/**
	 * Sent only with the caption update request, holding the edited text exactly as typed, which
	 * may be empty.
	 */
	protected static final String PARAM_CAPTION = "caption";

	// Views
	private WebImageTouchView mPhotoView;
	private TextView mTimeView;
	private View mLineView;
	private TextView mCTAView;
	private EditText mEditCaptionView;
	private FrameLayout mEditCaptionContainer;
	private TextView mCaptionView;
	private ImageButton mShareButton;
	private ImageButton mDeleteButton;
	private ImageButton mEditButton;
	private Button mSaveButton;
	private Button mCancelButton;

	// Current photo being showed and extra info
	private Photo mCurrentPhoto;
	/**
	 * mPhotoId is both the local lookup key and the profileAssetId value sent to the server;
	 * mUserId decides ownership.
	 */
	private int mPhotoId;
	private String mUserId;

	// Controllers
	private ShareController mShareController;
	/**
	 * mShareController is set when a share option is picked and cleared in shareFinished;
	 * mSimplePostController holds the controller of the latest caption save and is replaced on
	 * each save.
	 */
	private SimplePostController mSimplePostController;

	// Delete photo
	private ProgressDialog mProgressDialog;

	// Editing caption
	private boolean mEditing;

	/**
	 * Arguments go into a fresh Bundle so they survive when the framework recreates the fragment
	 * through the no-argument constructor.
	 */
	public PhotoDetailFragment(int photoId, String userId) {
		super();

		setArguments(new Bundle());
		getArguments().putInt(EXTRA_PHOTOID, photoId);
		getArguments().putString(ARG_USER_ID, userId);
	}

	// Used when the framework recreates the fragment; the photo comes back from its arguments.
	public PhotoDetailFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads back what the two-argument constructor stored, so the ids are restored on
		// recreation as well.
		mPhotoId = getArguments().getInt(EXTRA_PHOTOID);
		mUserId = getArguments().getString(ARG_USER_ID);
		View layout = inflater.inflate(R.layout.photo_detail_fragment, container, false);

		mPhotoView = (WebImageTouchView) layout.findViewById(R.id.photo_detail_view);
		mTimeView = (TextView) layout.findViewById(R.id.photo_time);
		mLineView = layout.findViewById(R.id.line);
		mCTAView = (TextView) layout.findViewById(R.id.cta_text);
		// The caption editor is built in code rather than inflated, so it must exist before it is
		// added to the container below.
		createEditText();
		mEditCaptionContainer = (FrameLayout) layout.findViewById(R.id.edit_text_container);
		mEditCaptionContainer.addView(mEditCaptionView);
		mCaptionView = (TextView) layout.findViewById(R.id.caption_text);
		mShareButton = (ImageButton) layout.findViewById(R.id.share_button);
		mShareButton.setOnClickListener(onShareButtonClick);
		mDeleteButton = (ImageButton) layout.findViewById(R.id.delete_button);
		mDeleteButton.setOnClickListener(onDeleteButtonClick);
		mEditButton = (ImageButton) layout.findViewById(R.id.edit_button);
		mEditButton.setOnClickListener(onEditButtonClick);
		mSaveButton = (Button) layout.findViewById(R.id.save_button);
		mSaveButton.setOnClickListener(onSaveButtonClick);
		mSaveButton.setIncludeFontPadding(false);
		mCancelButton = (Button) layout.findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(onCancelButtonClick);

		// Set data
		mCurrentPhoto = Photo.getById(getActivity(), mPhotoId);
		// Photo.getById looks in local storage; a null result means there is no local record, and
		// the else branch shows only the deleted message.
		if(mCurrentPhoto != null) {
			// Local data is drawn first with both caption and image, then the network refresh
			// starts at once without delay.
			setPhotoData(true, true);

			updatePhotoFromNetwork(false);

			// only show edit and delete for owning users photos
			if(!mUserId.equals(mCurrentPhoto.getUser().getId())) {
				mEditButton.setVisibility(View.GONE);
				mDeleteButton.setVisibility(View.GONE);
			}

			// The fragment starts in view mode, so the first edit click switches to the editor
			// layout.
			mEditing = false;
		} else {
			// With no photo, all content and every action button are hidden and only the CTA text
			// stays visible.
			mPhotoView.setVisibility(View.GONE);
			mTimeView.setVisibility(View.GONE);
			mLineView.setVisibility(View.GONE);
			mEditCaptionContainer.setVisibility(View.GONE);
			mCaptionView.setVisibility(View.GONE);
			mShareButton.setVisibility(View.GONE);
			mEditButton.setVisibility(View.GONE);
			mDeleteButton.setVisibility(View.GONE);
			mSaveButton.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.GONE);
			mCTAView.setVisibility(View.VISIBLE);
			mCTAView.setText("This photo has been deleted.");
		}

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The delete progress dialog is dismissed when the fragment pauses so it is not left on
		// screen; the delete callbacks dismiss it again when they run.
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void createEditText() {
		// An anonymous EditText subclass rewrites the editor info that the keyboard receives for
		// this field.
		mEditCaptionView = new EditText(getActivity()) {
			@Override
			public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
				InputConnection connection = super.onCreateInputConnection(outAttrs);
				// For example, an action of NEXT (5) gives 5 & DONE (6) = 4, which is non-zero, so
				// the XOR below removes 5 and the OR sets 6. An action of none (1) gives 1 & 6 = 0
				// and is left alone.
				final int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;

				if ((imeActions & EditorInfo.IME_ACTION_DONE) != 0) {
					// clear the existing action
					outAttrs.imeOptions ^= imeActions;
					// set the DONE action
					outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
				}

				// Clearing IME_FLAG_NO_ENTER_ACTION lets the enter key carry the editor action,
				// which the listener below handles as DONE.
				if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
					outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
				}

				// super fills outAttrs first, so the edits above override what TextView set before
				// the keyboard reads them.
				return connection;
			}
		};

		// Fixing both the minimum and maximum at two lines keeps the editor at a constant two-line
		// height.
		mEditCaptionView.setMaxLines(2);
		mEditCaptionView.setMinLines(2);

		// The LengthFilter caps captions at 120 characters; input past that is dropped as it is
		// typed.
		InputFilter[] filterArray = new InputFilter[1];
	    filterArray[0] = new InputFilter.LengthFilter(120);
	    mEditCaptionView.setFilters(filterArray);

		mEditCaptionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;

			    // DONE only hides the keyboard and drops focus; it does not save, which happens
			    // only through the save button. Other actions return false and get default
			    // handling.
			    if(actionId == EditorInfo.IME_ACTION_DONE) {
			    	// getActivity is null once the fragment is detached, and hiding the keyboard
			    	// is skipped in that case.
			    	if(getActivity() != null) {
			    		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(mEditCaptionView.getWindowToken(), 0);
			    	}

			    	mEditCaptionView.clearFocus();
			    	result = true;
			    }

			    return result;
			}
		});
	}

	// pass true for caption and image if they should be updated on the UI flow
	private void setPhotoData(boolean setCaption, boolean setImage) {
		// Nothing is drawn when the fragment is detached or no photo is loaded.
		Context context = getActivity();
		if (context != null && mCurrentPhoto != null) {
			Resort resort = mCurrentPhoto.getResort();
			// The result reads "<relative date> @ <resort name>"; a photo with no resort ends in
			// "@ " with nothing after it.
			String time = String.format("%s @ %s",
					DateUtils.getRelativeDisplayDate(mCurrentPhoto.getDate()),
					(resort == null ? "" : resort.getName()));
			String photoUrl = mCurrentPhoto.getUrl();

			// The image reloads only when the caller asks for it and a url exists, while the time
			// text is always refreshed.
			if (setImage && !TextUtils.isEmpty(photoUrl)) {
				mPhotoView.setImageWithURL(context, photoUrl);
			}
			mTimeView.setText(time);

			if(setCaption) {
				// The editor gets the raw caption with the cursor at its end, and the label shows
				// the placeholder string when the caption is null or empty.
				mEditCaptionView.setText(mCurrentPhoto.getCaption());
				mEditCaptionView.setSelection(mEditCaptionView.getText().length());

				if(mCurrentPhoto.getCaption() == null || mCurrentPhoto.getCaption().equals("")) {
					mCaptionView.setText(getResources().getString(R.string.photo_detail_add_a_caption));
				} else {
					mCaptionView.setText(mCurrentPhoto.getCaption());
				}
			}
		}
	}

	// fetches the photo from the network and updates the stored caption and url
	private void updatePhotoFromNetwork(boolean waitToStart) {
		Context context = getActivity();

		if(context != null) {
			// The controller subclass parses the response itself and forwards the request's start
			// and finish to the loading notifications.
			final SimplePostController postController = new SimplePostController(context) {
				@Override
				public void requestDidSucceed(Request request, JSONObject json) {
					try {
						// captionHasChanged starts true and is never cleared, so each parsed
						// response saves the photo and resets the caption text. The image reloads
						// only when the stored url was empty or differs: a stored "a" and a
						// returned "a" give setPhotoData(true, false).
						boolean captionHasChanged = true, urlHasChanged = false;
						JSONArray assets = json.getJSONArray("photos");
						// Only the first entry of "photos" is used. A missing key or an empty
						// array throws JSONException, which is caught below and leaves the local
						// photo unchanged.
						JSONObject assetData = assets.getJSONObject(0);
						// optString returns "" for a missing key, so a response without a caption
						// clears the stored caption.
						String caption = assetData.optString("caption");
						String url = assetData.optString("fullURLString");

						mCurrentPhoto.setCaption(caption);
						if(TextUtils.isEmpty(mCurrentPhoto.getUrl()) || !mCurrentPhoto.getUrl().equals(url)) {
							urlHasChanged = true;
							mCurrentPhoto.setUrl(url);
						}

						if(captionHasChanged || urlHasChanged) {
							try {
								// The photo is saved before the UI refresh; if the save throws
								// SQLException, setPhotoData is skipped.
								mCurrentPhoto.update();
								setPhotoData(captionHasChanged, urlHasChanged);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void requestDidSucceed(Request r, String response) {
					// A string response is parsed with getJSONObject and handed to the JSON
					// overload above.
					requestDidSucceed(r, getJSONObject(response));
				}

				@Override
				public void requestDidStart() {
					PhotoDetailFragment.this.notifyDataRequestStarted();
				}

				@Override
				public void requestDidFinish() {
					PhotoDetailFragment.this.notifyDataRequestFinished();
				}
			};

			// The refresh request body carries userID and profileAssetId.
			final SimplePostRequest request = new SimplePostRequest(context);
			request.setURI(Config.getEndpoint(context, "Photos"));
			request.setTimeout(Config.getEndpointTimeout(context, "Photos"));
			request.addPostDataItem(new BasicNameValuePair("userID", mUserId));
			request.addPostDataItem(new BasicNameValuePair(PARAM_PHOTO_ID, Integer.toString(mPhotoId)));

			// When waitToStart is true, the start is posted through a Handler with a 3000 ms
			// delay. The request and controller are final so the Runnable can capture them.
			if(waitToStart) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						request.startRemote(postController);
					}
				}, 3000);
			} else {
				request.startRemote(postController);
			}
		}
	}

	/**
	 * Reads mEditing before the caller flips it, so true here means edit mode is being left. Each
	 * handler must call this before updating the flag.
	 */
	private void showHideTextEditText() {
		if(mEditing) {
			mEditCaptionContainer.setVisibility(View.GONE);
			mCaptionView.setVisibility(View.VISIBLE);
		} else {
			mEditCaptionContainer.setVisibility(View.VISIBLE);
			mCaptionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Same rule as showHideTextEditText: mEditing still holds the old state. Leaving edit mode
	 * shows edit and delete again. That is reachable only by owners, since only they see the edit
	 * button.
	 */
	private void showHideButtons() {
		if(mEditing) {
			mShareButton.setVisibility(View.VISIBLE);
			mDeleteButton.setVisibility(View.VISIBLE);
			mEditButton.setVisibility(View.VISIBLE);
			mCancelButton.setVisibility(View.GONE);
			mSaveButton.setVisibility(View.GONE);
		} else {
			mShareButton.setVisibility(View.GONE);
			mDeleteButton.setVisibility(View.GONE);
			mEditButton.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.VISIBLE);
			mSaveButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Activity results go to the active share controller; once shareFinished has cleared it,
		// results are dropped here.
		if(mShareController != null) {
			mShareController.onActivityResult(requestCode, resultCode, data);
		}
	}

	private View.OnClickListener onShareButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The share button stays disabled until shareFinished runs, and cancelling the picker
			// calls shareFinished directly.
			mShareButton.setEnabled(false);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setItems(ShareController.SHARE_OPTIONS, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The index of the picked option selects the controller from the host, which
					// must be a PhotoDetailActivity for this cast to succeed.
					mShareController = ((PhotoDetailActivity) getActivity()).getShareController(PhotoDetailFragment.this, which);
					mShareController.setOnShareListener(PhotoDetailFragment.this);
					mShareController.sharePhoto(mCurrentPhoto);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					shareFinished();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	@Override
	public void shareSuccess() {
		// Success and failure only show an alert when the fragment is attached; re-enabling the
		// button is left to shareFinished.
		if(getActivity() != null) {
			AlertUtils.displayAlert(getActivity(), null, getResources().getString(R.string.share_photo_success), "OK");
		}
	}

	@Override
	public void shareFailure() {
		if(getActivity() != null) {
			AlertUtils.displayAlert(getActivity(), null, getResources().getString(R.string.share_photo_fail), "OK");
		}
	}

	@Override
	public void shareFinished() {
		mShareButton.setEnabled(true);
		mShareController = null;
	}

	/**
	 * Start and finish events go to the LoadDataFragment notifications. Failure is left empty, so
	 * the loading state ends only through dataRequestFinished.
	 */
	@Override
	public void dataRequestStarted() {
		notifyDataRequestStarted();
	}

	@Override
	public void dataRequestFailed() {
		// leave in empty
	}

	@Override
	public void dataRequestFinished() {
		notifyDataRequestFinished();
	}

	private View.OnClickListener onDeleteButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Are you sure you would like to delete?");
			builder.setTitle("Delete Photo");
			builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A single progress dialog is created once and reused for every delete; it
					// cannot be cancelled, so it stays until a delete callback dismisses it.
					if(mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(getActivity());
						mProgressDialog.setMessage("Deleting photo...");
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDialog.setCancelable(false);
						mProgressDialog.setIndeterminate(true);
					}

					mProgressDialog.show();

					// Each delete uses a new controller with this fragment as its listener, and
					// sends the current user and the photo's profile asset id.
					DeletePhotoController deletePhotoController = new DeletePhotoController(getActivity());
					deletePhotoController.addListener(PhotoDetailFragment.this);

					deletePhotoController.deletePhoto(((EpicApplication) getActivity().getApplication()).getCurrentUser(),
							mCurrentPhoto.getProfileAssetId());
				}
			});
			builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	@Override
	public void deletePhotoSucceeded(List<Album> updatedAlbums) {
		// Feed items for the photo are removed first, with any failure only printed, then the
		// photo record is deleted. After that, throttles are reset, the dialog is dismissed and
		// the host activity is finished.
		Context context = getActivity();

		try {
			UserFeedItem.deleteForPhoto(context, mCurrentPhoto);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Photo.delete(context, mCurrentPhoto);

		Log.d(toString(), "delete photo succeeded");

		Throttle.resetAllThrottles(getActivity());
		mProgressDialog.dismiss();
		getActivity().finish();
	}

	@Override
	public void deletePhotoFailed() {
		// On failure the dialog closes and an alert is shown, while the fragment stays open with
		// the photo intact.
		mProgressDialog.dismiss();

		AlertUtils.displayAlert(getActivity(), null, getResources().getString(R.string.delete_photo_fail), "OK");
	}

	private View.OnClickListener onEditButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mEditing is still false here, so both helpers switch to the editor layout; the flag
			// is set only at the end.
			showHideTextEditText();
			showHideButtons();

			// in order to get the keyboard to pop up
			mEditCaptionView.requestFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        // SHOW_IMPLICIT asks for the keyboard without forcing it, after focus has been
	        // requested on the editor.
	        imm.showSoftInput(mEditCaptionView, InputMethodManager.SHOW_IMPLICIT);

	        mEditing = true;
		}
	};

	private View.OnClickListener onSaveButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The caption is stored locally and shown before the server request is sent.
			String editedText = mEditCaptionView.getText().toString();

			// update photo object with new caption
			mCurrentPhoto.setCaption(editedText);
			mCaptionView.setText(editedText);
			try {
				// A failed local save is only logged, and the server update is still sent.
				mCurrentPhoto.update();
			} catch (Exception e) {
				Log.e(toString(), e.toString());
			}

			// An empty caption shows the add-a-caption placeholder, the same way setPhotoData
			// does.
			if(editedText.equals("")) {
				mCaptionView.setText(getResources().getString(R.string.photo_detail_add_a_caption));
			} else {
				mCaptionView.setText(editedText);
			}

			// update caption on server
			final Context context = getActivity();
			// After the default success handling, the photo is fetched again with the three-second
			// delay so the stored caption and url match the server.
			mSimplePostController = new SimplePostController(context) {
				@Override
				public void requestDidSucceed(Request request, String response) {
					super.requestDidSucceed(request, response);

					updatePhotoFromNetwork(true);
				}

				@Override
				public void requestDidStart() {
					PhotoDetailFragment.this.notifyDataRequestStarted();
				}

				@Override
				public void requestDidFinish() {
					PhotoDetailFragment.this.notifyDataRequestFinished();
				}

			};

			SimplePostRequest request = new SimplePostRequest(context);
			request.setURI(Config.getEndpoint(context, "UpdatePhotoCaption"));
			request.setTimeout(Config.getEndpointTimeout(context, "UpdatePhotoCaption"));
			// The update request carries profileAssetId and caption but no userID, unlike the
			// refresh request.
			request.addPostDataItem(new BasicNameValuePair(PhotoDetailFragment.PARAM_PHOTO_ID, Integer.toString(mPhotoId)));
			request.addPostDataItem(new BasicNameValuePair(PhotoDetailFragment.PARAM_CAPTION, editedText));
			request.startRemote(mSimplePostController);

			// mEditing is still true, so the helpers return to view mode while the request runs in
			// the background.
			showHideTextEditText();
			showHideButtons();

			mEditing = false;
		}
	};

	private View.OnClickListener onCancelButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel discards the edits by restoring the editor from mCurrentPhoto's caption with
			// the cursor at the end; the label is left unchanged.
			mEditCaptionView.setText(mCurrentPhoto.getCaption());
			mEditCaptionView.setSelection(mEditCaptionView.getText().length());

			showHideTextEditText();
			showHideButtons();

			mEditing = false;
		}
	};
}
