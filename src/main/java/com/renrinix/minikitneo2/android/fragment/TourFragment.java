/*
 * Plays a tour video bundled with the app in a screen that follows the device sensor, with back,
 * replay and buy controls. When the video ends, the replay and buy rows appear; replay hides them
 * and plays again. Back, or returning from the activity opened by buy, hides the video and pops
 * the back stack. Detaching forces the activity back to portrait.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.renrinix.minikitneo2.android.R;

public class TourFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = TourFragment.class.getSimpleName();

    private LinearLayout llButtonReplay;
    private LinearLayout llButtonBuy;
    private View rootView;
    private VideoView videoView;
    private TextView vReplay;
    private TextView vBuy;
    private DisplayMetrics curDM = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The sensor orientation allowed while the tour is open is reset to portrait when the
        // fragment leaves its activity.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i("recreateView", "recteating view...");
        curDM = getResources().getDisplayMetrics();

        rootView = inflater.inflate(R.layout.fragment_tour, container, false);

        // Lets the video screen rotate with the device; onResume sets this again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        initHeader(rootView, R.string.main_activity_title);
        rootView.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btn_header_right).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);

        llButtonReplay = (LinearLayout) rootView.findViewById(R.id.llButtonReplay);
        llButtonBuy = (LinearLayout) rootView.findViewById(R.id.llButtonBuy);

        vReplay = (TextView) rootView.findViewById(R.id.bReplay);
        vBuy = (TextView) rootView.findViewById(R.id.bBuy);

        vReplay.setOnClickListener(this);
        vBuy.setOnClickListener(this);

        vReplay.setText(getString(R.string.promo_video_replay));
        vBuy.setText(getString(R.string.promo_video_buy));

        // 0.70f keeps both labels at 70% opacity through the zero-length animation below.
        changeAlphaWithOlderVersions(vReplay, 0.70f);
        changeAlphaWithOlderVersions(vBuy, 0.70f);

        videoView = (VideoView) rootView.findViewById(R.id.videoView1);

        MediaController mediaController = new MediaController(getActivity());
        videoView.setMediaController(mediaController);

        // The path segment is read as a resource id in this package.
        Uri video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.tour);

        videoView.setVideoURI(video);
        videoView.start();

        // The replay and buy rows stay hidden until playback finishes.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                llButtonReplay.setVisibility(View.VISIBLE);
                llButtonBuy.setVisibility(View.VISIBLE);

            }
        });

        return rootView;
    }

    /**
     * A zero-length AlphaAnimation with fill-after keeps the view at a fixed alpha without calling
     * View.setAlpha.
     */
    private void changeAlphaWithOlderVersions(View view, float alphaValue) {
        AlphaAnimation alpha = new AlphaAnimation(alphaValue, alphaValue);
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(true); // Tell it to persist after the animation
        // ends
        view.startAnimation(alpha);
    }

    @Override
    public void onResume() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Each resume hides the end-of-video rows and starts playback again.
        llButtonReplay.setVisibility(View.GONE);
        llButtonBuy.setVisibility(View.GONE);
        videoView.start();
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bReplay:
                llButtonReplay.setVisibility(View.GONE);
                llButtonBuy.setVisibility(View.GONE);
                videoView.start();
                break;
            case R.id.bBuy:
                Intent productsIntent = new Intent(Intent.ACTION_VIEW);
                productsIntent.setData(Uri.parse(getString(R.string.products_site)));
                // Request code 1 is not checked; onActivityResult closes the tour whatever the
                // result.
                startActivityForResult(productsIntent, 1);
                break;

            case R.id.btn_back:
                // The video is hidden before the back stack is popped.
                videoView.setVisibility(View.GONE);
                getFragmentManager().popBackStack();
                break;

            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, including a cancel, hides the video and leaves the tour.
        videoView.setVisibility(View.GONE);
        getFragmentManager().popBackStack();
    }
}
