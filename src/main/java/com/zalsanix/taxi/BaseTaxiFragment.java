/*
 * Base class for taxi screens that keeps the taxi provider and session on the hosting
 * TabsFragmentActivity instead of the fragment. This lets screens hosted by that same activity
 * share them. It also looks up the provider's logo image and sends a dispatcher-call request
 * behind a modal progress dialog.
 */
package com.zalsanix.taxi;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.zalsanix.BaseCopFragment;
import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.model.Image;
import com.zalsanix.persistence.FragmentCompletionCallback;
import com.zalsanix.persistence.taxi.Provider;
import com.zalsanix.persistence.taxi.Session;
import com.zalsanix.utils.DialogUtils;

public class BaseTaxiFragment extends BaseCopFragment {

    protected Provider getProvider() {
        // The hosting activity has to be a TabsFragmentActivity, or this cast throws.
        return ((TabsFragmentActivity) getActivity()).getTaxiProvider();
    }

    protected void setProvider(Provider provider) {
        ((TabsFragmentActivity)getActivity()).setTaxiProvider(provider);
    }

    protected Session getSession() {
        return ((TabsFragmentActivity) getActivity()).getTaxiSession();
    }

    protected void setSession(Session session) {
        ((TabsFragmentActivity) getActivity()).setTaxiSession(session);
    }


    protected Bitmap getTaxiLogo() {
        // A provider must already be stored, since its settings supply the logo image id.
        int logoImageId = getProvider().getSettings().getLogoImageId();
        Image image = getImageHelper().queryForId(logoImageId);
        // A null bitmap is returned when no image is stored for that id.
        return image != null ? image.getBitmap() : null;
    }

    protected void sendRequestForDispatcherCall(String orderId) {
        // Both callbacks dismiss this dialog before showing their own result or error dialog.
        final ProgressDialog progress = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.request_sending));
        getSession().sendRequestForDispatcherCall(new FragmentCompletionCallback<Void>(this) {
            @Override
            protected void uiLoadingCompleted(Void result, boolean fromServer) {
                progress.dismiss();
                DialogUtils.showAlertDialog(getActivity(), getString(R.string.call_dispatcher_message_title), getString(R.string.call_dispatcher_message_text));
            }

            @Override
            protected void uiLoadingFailed(Exception e) {
                progress.dismiss();
                DialogUtils.showErrorDialog(getActivity(), e);
            }
        }, orderId);
    }

    protected void sendRequestForDispatcherCall() {
        // The order-less variant passes a null order id to the session.
        sendRequestForDispatcherCall(null);
    }
}
