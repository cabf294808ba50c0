/*
 * Displays a promotional banner that starts hidden, fills in first from the promo cached in prefs
 * and then from a server request. It becomes visible when a non-empty list arrives or when the
 * request fails with a promo already shown, and never while disabled. Tapping it records a page
 * track under the configured prefix and opens the promo link in a viewer.
 */
package com.obrenix.epicmix.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raptureinvenice.webimageview.image.WebImageView;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.data.Promo;
import com.obrenix.epicmix.networking.controllers.PromoController;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;
import com.obrenix.epicmix.utils.OmnitureReporting;

import java.util.List;

public class PromoDisplay extends LinearLayout implements SimpleListListener<Promo> {
	private Context mCtx;
	private Promo mPromo;
	private WebImageView mPromoImage;
	private TextView mPromoTitle;
	/**
	 * Once true, every request outcome keeps the banner hidden.
	 */
	private Boolean mDisabled = false;
	private String mOmniturePrefix = "";
	
	public PromoDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mCtx = context;
				
		LayoutInflater xmlInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		xmlInflater.inflate(R.layout.promo,	this);
		// Stays hidden until a server response or failure decides visibility, even when a cached
		// promo is shown below.
		setVisibility(View.GONE);

		mPromoImage = (WebImageView)findViewById(R.id.promo_image);
		mPromoTitle = (TextView)findViewById(R.id.promo_title);
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				// Taps do nothing until a promo with a non-empty link has been shown; the context
				// is cast to Activity for tracking, so the host must be an Activity.
				if (mPromo != null && !TextUtils.isEmpty(mPromo.linkURL())) {
					//Track visiting this link
					OmnitureReporting or = new OmnitureReporting((Activity) mCtx);
					or.trackPage(mOmniturePrefix, new String[]{"Promotion"});
					
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mPromo.linkURL()));
					mCtx.startActivity(i);
				}
			}
		});
		
		// We show the one saved in prefs first, then check with the server for an update
		Promo savedPromo = Promo.getPromo(getContext());
		// Fills in the content but leaves the banner hidden.
		if (savedPromo != null) {
			showPromo(savedPromo);
		}

		PromoController pc = new PromoController(mCtx);
		pc.addListener(this);
		pc.retrievePromo();
	}	
	
	private void showPromo(Promo promo) {
		mPromo = promo;
		mPromoTitle.setText(promo.getCopy());
		mPromoImage.setImageWithURL(getContext(), promo.getImageURL());
	}

	@Override
	public void listReceived(List<Promo> promoList) {
		if (mDisabled) {
			this.setVisibility(GONE);
		}
		else {
			// Only the first promo is shown; an empty list leaves visibility unchanged, so a
			// cached promo stays hidden.
			if (mCtx != null && promoList.size() > 0) {
				this.setVisibility(VISIBLE);
				showPromo(promoList.get(0));
			}
		}
	}

	@Override
	public void dataRequestStarted() {
		// Nothing to do here
	}

	@Override
	public void dataRequestFailed() {
		// Use the cached promo
		if (mPromo != null && !mDisabled) {
			this.setVisibility(VISIBLE);
		}
	}
	
	@Override
	public void dataRequestFinished() {
	}	

	/**
	 * Hides immediately; passing false does not re-show the banner, which waits for a later
	 * request result.
	 */
	public void setDisabled(Boolean disabled) {
		mDisabled = disabled;
		if (mDisabled) {
			this.setVisibility(GONE);
		}
	}
	
	public void setOmniturePrefix(String omniturePrefix) {
		mOmniturePrefix = omniturePrefix;
	}	
}
