/*
 * Handles the toolbar navigation click for DefaultWebviewActivity by passing it through
 * ClickAspect as an AspectJ around join point. onClick packs the listener, the view and a join
 * point into a closure. If the aspect proceeds, the closure calls performClick, which uses the
 * activity's back handling. The static join point part is built once when the class loads and is
 * shared by every instance.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.view.View;

import com.nip.j.ClickAspect;
import com.torrevio.slice.cut.asmr.StringFog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

class BackClickListener implements View.OnClickListener {

    final DefaultWebviewActivity activity;

    BackClickListener(DefaultWebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Each click gets a new JoinPoint that combines the shared static part with this listener
        // and the clicked view.
        JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
        ClickAspect aspect = ClickAspect.aspectOf();
        // Order matters: ClickClosure.run casts index 0, 1 and 2 back to listener, view and join
        // point.
        Object[] state = {this, v, joinPoint};
        aspect.aspectViewOnClick(new ClickClosure(state).linkClosureAndJoinPoint(69648));
    }

    static final void performClick(BackClickListener listener, View v, JoinPoint joinPoint) {
        // Runs only when the aspect lets the click proceed, and applies the same back logic as the
        // system back key.
        listener.activity.doOnBackPressed();
    }

    // Runs the original click body when the aspect proceeds
    private static class ClickClosure extends AroundClosure {
        ClickClosure(Object[] state) {
            super(state);
        }

        @Override
        public Object run(Object[] args) {
            Object[] state = this.state;
            performClick((BackClickListener) state[0], (View) state[1], (JoinPoint) state[2]);
            return null;
        }
    }

    private static JoinPoint.StaticPart clickJoinPoint = null;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory(StringFog.decrypt(""), BackClickListener.class);
        clickJoinPoint = factory.makeSJP(StringFog.decrypt(""), factory.makeMethodSig(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), "", StringFog.decrypt("")), 191);
    }

}
