// Stand-in for React Native's ReactActivity: the host runtime is not rebuilt. It creates the
// activity's delegate and hands it onCreate, onActivityResult and onDestroy; a back press that
// JavaScript does not take reaches invokeDefaultOnBackPressed.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate mDelegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    mDelegate.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mDelegate != null) mDelegate.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // No JavaScript app runs here, so nothing takes the back press first.
    invokeDefaultOnBackPressed();
  }

  /** The platform back: finishes the activity. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
