/*
 * Gives fragments a shared base for running work through RxJava and reporting the outcome in the
 * UI. Each subscription made by synchFamily or backgroundResult is recorded in mDisposableSet when
 * onSubscribe is called, and onDestroyView disposes them all, so later values are dropped by the
 * isDisposed checks in onNext. Results flow from a family group synch or a background producer
 * into the caller's handler. Failures pass through an error handler chain that ends in logging.
 * Error helpers turn group exceptions into title and description pairs and show them as one-button
 * acknowledge dialogs, while configureUI sets up an optional loading indicator once the activity
 * is created.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import app.helpers.Helpers;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupException;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.util.RX;
import com.talvario.sdk.CLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.HashSet;

public class DwRxFragment extends DwFragment
{
    /**
     * Holds every subscription made through this class's observers; in this class entries leave
     * only when onDestroyView disposes and clears them all.
     */
    public HashSet<Disposable> mDisposableSet = new HashSet<>();
    /**
     * Fallback error consumer, passed by the one-argument synchFamily and read again at error time
     * when the explicit handler is null.
     */
    public RX.Consumer<Throwable> mSynchErrorHandler;

    //loading indicator configuration elements
    public View mLoadingWidget = null;
    public TextView mLoadingDesc = null;
    /**
     * Subclasses set these flags before onActivityCreated runs; configureUI reads them once to
     * decide whether to look up the loading views and whether they start visible.
     */
    public boolean mHasLoadingWidget = false;
    public boolean mShowLoadingWidgetOnFirstDisplay = false;

    //loading indicator handling

    /**
     * configures some generically handled UI elements at creation time
     */
    public void configureUI()
    {
        // Without this flag the widget fields stay null, so showLoadingIndicator,
        // stopLoadingIndicator and setLoadingDialogTitle must not be called.
        if(mHasLoadingWidget)
        {
            // The fragment's layout must contain views with these ids, since the results are used
            // without a null check.
            mLoadingWidget = mFragmentView.findViewById(R.id.vw_loading_indicator);
            mLoadingDesc = (TextView)mFragmentView.findViewById(R.id.txt_loading_desc);
            if(mShowLoadingWidgetOnFirstDisplay)
                mLoadingWidget.setVisibility(View.VISIBLE);
            else mLoadingWidget.setVisibility(View.GONE);
        }
    }

    public void showLoadingIndicator()
    {
        mLoadingWidget.setVisibility(View.VISIBLE);
    }

    public void stopLoadingIndicator()
    {
        mLoadingWidget.setVisibility(View.GONE);
    }

    public void setLoadingDialogTitle(int resId)
    {
        mLoadingDesc.setText(resId);
    }

    //life cycle methods

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        configureUI();
    }

    @Override
    public void onDestroyView()
    {
        // Disposing before super.onDestroyView marks each observer's disposable, so a synch or
        // background result that arrives later does not reach a handler that touches the destroyed
        // view; clearing drops the references.
        for(Disposable disp:mDisposableSet)
            disp.dispose();
        mDisposableSet.clear();
        super.onDestroyView();
    }

    //synch methods

    public void setDefaultSynchErrorHandler(RX.Consumer<Throwable> handler)
    {
        mSynchErrorHandler = handler;
    }

    public void synchFamily(RX.Consumer<GroupManager> handler)
    {
        // Passes the field's value at call time; if that value is null, onError reads the field
        // again, so a handler set later still applies.
        synchFamily(handler, mSynchErrorHandler);
    }

    public void synchFamily(RX.Consumer<GroupManager> handler,
                               RX.Consumer<Throwable> errorHandler)
    {
        Observer<GroupManager> observer = new Observer<GroupManager>() {

            // Assigned in onSubscribe, which Rx calls before onNext or onError; both of those read
            // it without a null check.
            Disposable innerDisposable = null;

            @Override
            public void onSubscribe(Disposable d)
            {
                mDisposableSet.add(d);
                innerDisposable = d;
            }

            @Override
            public void onNext(GroupManager gm)
            {
                if(!innerDisposable.isDisposed())
                {
                    // A handler exception is routed through onError, so the same error handler
                    // chain reports it.
                    try
                    {
                        handler.accept(gm);
                    }
                    catch (Exception e)
                    {
                        onError(e);
                    }
                }
            }

            @Override
            public void onError(Throwable e)
            {
                // After disposal, which comes from onDestroyView, the handlers are bypassed and
                // the error is only logged.
                if(!innerDisposable.isDisposed())
                {
                    try
                    {
                        // Order: explicit handler, then the fragment default, then a log entry;
                        // with the one-argument overload both checks see the same default unless
                        // it changed since the call.
                        if (errorHandler != null)
                            errorHandler.accept(e);
                        else if (mSynchErrorHandler != null)
                            mSynchErrorHandler.accept(e);
                        else CLog.e(getClass().getName(), e.toString(), e);
                    }
                    catch (Exception err)
                    {
                        // If the error handler itself throws, the original error is logged and the
                        // handler's exception is discarded.
                        CLog.e(getClass().getName(), e.toString(), e);
                    }
                }
                else CLog.e(getClass().getName(), e.toString(), e);
            }

            @Override
            public void onComplete()
            {
                //do nothing
            }
        };

        GroupManager.get().synch(GroupManager.SynchType.FAMILY, observer);
    }

    //background work handling

    public <T> void backgroundResult(RX.Producer<T> provider, RX.Consumer<T> handler,
                                     RX.Consumer<Throwable> errorHandler)
    {

        // After a successful handler call, onNext disposes its own subscription; the disposable
        // still stays in mDisposableSet until onDestroyView.
        Observer<T> observer = new Observer<T>() {

            Disposable innerDisposable = null;

            @Override
            public void onSubscribe(Disposable d)
            {
                mDisposableSet.add(d);
                innerDisposable = d;
            }

            @Override
            public void onNext(T t)
            {
                if(!innerDisposable.isDisposed())
                {
                    try
                    {
                        handler.accept(t);
                        innerDisposable.dispose();
                    }
                    catch (Exception e)
                    {
                        // A handler exception goes to onError, which here runs the error handler
                        // even after disposal, unlike synchFamily.
                        onError(e);
                    }
                }

            }

            @Override
            public void onError(Throwable e)
            {
                // With no error handler the error is only logged; a throwing error handler also
                // falls back to logging the original error.
                try
                {
                    if (errorHandler != null)
                        errorHandler.accept(e);
                    else CLog.e(getClass().getName(), e.toString(), e);
                }
                catch (Exception err)
                {
                    CLog.e(getClass().getName(), e.toString(), e);
                }
            }

            @Override
            public void onComplete()
            {
                //do nothing
            }
        };

        // subscribeOn runs the producer on an RxJava io thread, once per subscription; no
        // onComplete is emitted, so the stream ends only by the dispose in onNext or by an error.
        Observable<T> obs = Observable.create(new ObservableOnSubscribe<T>()
        {
            @Override
            public void subscribe(ObservableEmitter<T> emitter)
            {
                try
                {
                    T result = provider.get();
                    // Delivery is skipped when the subscription was disposed while the producer
                    // was running, for example because the view was destroyed.
                    if(!emitter.isDisposed())
                        emitter.onNext(result);
                }
                catch(Exception e)
                {
                    if(!emitter.isDisposed())
                        emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());

        // Observable.create does not call the producer; it runs only when the observable is
        // subscribed, here through Helpers.subscribeOnMain with the observer above.
        Helpers.subscribeOnMain(obs, observer);
    }

    //error processing

    public Pair<String, String> tryGetGroupExceptionDescription(Throwable e)
    {
        // Returns null for anything that is not a GroupException and for codes outside the three
        // handled branches; groupErrorAcknowledgeDialog turns null into the generic dialog.
        Pair<String, String> ret = null;
        if (e instanceof GroupException)
        {
            GroupException ie = (GroupException) e;
            // Matching uses the enum ordinal, so the branches depend on the declaration order of
            // the code enum; ordinal 16 takes the same strings as ordinal 3.
            int codeInt = ie.getError().getCode().ordinal();

            if (codeInt == 3 || codeInt == 16)
            {
                // group INVITATION_INVALID
                String title = getString(R.string.family_error_title_INVALID_INVITATION_CODE);
                String desc = getString(R.string.family_error_desc_INVALID_INVITATION_CODE);
                ret = new Pair<>(title, desc);
            }
            else if (codeInt == 10)
            {
                // group INVITATION_EXPIRED
                String title = getString(R.string.family_error_title_INVITATION_CODE_EXPIRED);
                String desc = getString(R.string.family_error_desc_INVITATION_CODE_EXPIRED);
                ret = new Pair<>(title, desc);
            }
            else if (codeInt == 11)
            {
                // group INVITATION_LIMIT_EXCEEDED
                String title = getString(R.string.family_error_title_INVITATION_CODE_LIMIT_EXCEEDED);
                String desc = getString(R.string.family_error_desc_INVITATION_CODE_LIMIT_EXCEEDED);
                ret = new Pair<>(title, desc);
            }
        }
        return ret;
    }

    public void groupErrorAcknowledgeDialog(Throwable e)
    {
        Pair<String, String> desc = tryGetGroupExceptionDescription(e);

        // Example: a GroupException whose code ordinal is 11 shows the limit-exceeded pair; an
        // IOException gets the generic title and body; both use the same acknowledge label.
        if(desc != null)
            errorAcknowledgeDialog(desc.first, desc.second, getString(R.string.family_dialog_error_acknowledge_button));
        else errorAcknowledgeDialog(getString(R.string.family_generic_error_dialog_title),
                getString(R.string.family_generic_error_dialog_body),
                getString(R.string.family_dialog_error_acknowledge_button));
    }

    public void errorAcknowledgeDialog(Throwable e,
                                          int stringResourceMessage,
                                          int stringResourceAcknownlEdge)
    {
        // Only the title depends on the throwable: an UnknownHostException gives the no-network
        // title, and anything else, including null, gives the generic title; the message always
        // comes from the resource id.
        String title = getString(e instanceof UnknownHostException?R.string.family_error_no_network:R.string.family_generic_error_dialog_title);
        errorAcknowledgeDialog(title, getString(stringResourceMessage), getString(stringResourceAcknownlEdge));
    }

    public void errorAcknowledgeDialog(Throwable e,
                                          int stringResourceMessage)
    {
        errorAcknowledgeDialog(e, stringResourceMessage, R.string.OK);
    }

    public void acknowledgeDialog(int stringResourceTitle,
                                     int stringResourceMessage)
    {
        acknowledgeDialog(stringResourceTitle, stringResourceMessage, R.string.OK);
    }

    public void acknowledgeDialog(int stringResourceTitle,
                                     int stringResourceMessage,
                                     int stringResourceAcknownlEdge)
    {
        acknowledgeDialog(getString(stringResourceTitle),
                getString(stringResourceMessage), getString(stringResourceAcknownlEdge));
    }

    /**
     * Both toast helpers go through the hosting activity's toast method and differ only in the
     * duration constant.
     */
    public void shortToast(String title, String description)
    {
        mActivity.toast(title, description, Toast.LENGTH_SHORT);
    }

    public void longToast(String title, String description)
    {
        mActivity.toast(title, description, Toast.LENGTH_LONG);
    }

    public void errorAcknowledgeDialog(String title, String description, String acknowledge)
    {
        // mActivity serves as the dialog's context, so it must be set when this is called.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(description);
        builder.setPositiveButton(acknowledge,
                (dialog, which) -> {
                    // The button only dismisses the dialog; no callback reaches the caller.
                    dialog.dismiss();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void acknowledgeDialog(String title, String description, String acknowledge)
    {
        // Builds the same one-button, dismiss-only dialog as errorAcknowledgeDialog with three
        // strings.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(description);
        builder.setPositiveButton(acknowledge,
                (dialog, which) -> {
                    dialog.dismiss();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
