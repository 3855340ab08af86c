/*
 * Callback that receives either the decoded avatar bitmap or a failure message.
 */
package com.bradero.AAA;

import android.graphics.Bitmap;

public abstract class DsdLibAAAGetAvatarListener {
    public abstract void onSuccess(Bitmap bitmap);
    public abstract void onFailed(String message);
}
