// Stand-in for the QQ open SDK's AuthActivity (declared in the manifest as the SDK requires).
package com.tencent.tauth;

import android.app.Activity;

public class AuthActivity extends Activity {
}
