// Stands in for the click aspect of the maker's tracking libraries, around View.OnClickListener
// .onClick: it traces each click as a new gesture (see Tracer) on the clicked view's page, then
// runs the click.
package com.nip.j;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.valtarel.tracker.tracer.Tracer;

import org.aspectj.lang.ProceedingJoinPoint;

public class ClickAspect {

    private static final ClickAspect sInstance = new ClickAspect();

    public static ClickAspect aspectOf() {
        return sInstance;
    }

    /** The advice: the join point's argument is the clicked view; proceeding runs the click. */
    public void aspectViewOnClick(ProceedingJoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        if (args.length > 0 && args[0] instanceof View) {
            Context page = ((View) args[0]).getContext();
            while (!(page instanceof Activity) && page instanceof ContextWrapper
                    && ((ContextWrapper) page).getBaseContext() != null) {
                page = ((ContextWrapper) page).getBaseContext();
            }
            Tracer.getInstance().traceGesture(page.getClass().getName());
        }
        try {
            joinPoint.proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
