// Stand-in for the QQ open SDK's AssistActivity (declared in the manifest as the SDK requires).
package com.tencent.connect.common;

import android.app.Activity;

public class AssistActivity extends Activity {
}
