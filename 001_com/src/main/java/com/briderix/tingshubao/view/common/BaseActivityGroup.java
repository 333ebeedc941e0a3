/*
 * Abstract base for ActivityGroups: finish() calls the subclass release() before the group
 * finishes, and each subclass gets a log tag.
 */
package com.briderix.tingshubao.view.common;

import android.app.ActivityGroup;

/********************************************
 * <p>此类封装了ActivityGroup的一些基本方法，所有自定义的ActivityGroup都必须继承此类。
 * *******************************************/
public abstract class BaseActivityGroup extends ActivityGroup {

    final protected String TAG = this.getClass().getSimpleName();

    @Override
    public void finish() {
        release();

        super.finish();
    }

    public abstract void release();
}
