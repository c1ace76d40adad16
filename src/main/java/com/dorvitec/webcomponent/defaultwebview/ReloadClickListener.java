/*
 * Handles the toolbar reload button for DefaultWebviewActivity in the same way the back listener
 * handles navigation. onClick wraps the click in an AspectJ join point and closure and passes it
 * to ClickAspect. If the aspect proceeds, ReloadClosure calls performReload, which reloads the
 * activity's web view. The static join point part is built once at class load and shared by all
 * instances.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.view.View;

import com.nip.j.ClickAspect;
import com.torrevio.slice.cut.asmr.StringFog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

class ReloadClickListener implements View.OnClickListener {

    final DefaultWebviewActivity activity;

    ReloadClickListener(DefaultWebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
        ClickAspect aspect = ClickAspect.aspectOf();
        // Order matters: ReloadClosure.run casts index 0, 1 and 2 back to listener, view and join
        // point.
        Object[] state = {this, v, joinPoint};
        aspect.aspectViewOnClick(new ReloadClosure(state).linkClosureAndJoinPoint(69648));
    }

    static final void performReload(ReloadClickListener listener, View v, JoinPoint joinPoint) {
        // The activity sets mWebView to null in onDestroy, so a late click does nothing.
        if (listener.activity.mWebView != null) {
            listener.activity.mWebView.reload();
        }
    }

    // Runs the original click body when the aspect proceeds
    private static class ReloadClosure extends AroundClosure {
        ReloadClosure(Object[] state) {
            super(state);
        }

        @Override
        public Object run(Object[] args) {
            Object[] state = this.state;
            performReload((ReloadClickListener) state[0], (View) state[1], (JoinPoint) state[2]);
            return null;
        }
    }

    private static JoinPoint.StaticPart clickJoinPoint = null;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory(StringFog.decrypt(""), ReloadClickListener.class);
        clickJoinPoint = factory.makeSJP(StringFog.decrypt(""), factory.makeMethodSig(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), "", StringFog.decrypt("")), 198);
    }
}
