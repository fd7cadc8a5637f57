/*
 * A VideoView subclass that adds only a constructor passing the context through.
 */
package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.widget.VideoView;

public class videoViewWithResizing extends VideoView {

	public videoViewWithResizing(Context context) {
		super(context);

	} 

}
