package com.talreria.core.tablet.fragment;

import android.support.v4.app.Fragment;

import com.talreria.core.BaseAppActivityHelper;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.tablet.MainActivity;

/**
 * The base class for all fragments in this application.
 *
 */
public class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";
    /**
     * Retrieve the associated {@link MainActivity}.
     *
     * @return The associated {@link MainActivity}.
     */
    protected MainActivity getMainActivity()
    {
        // Casts without checking, so this fragment must only be attached to a MainActivity; before
        // attach or after detach getActivity() is null and every helper below fails with a
        // NullPointerException.
        return ((MainActivity)getActivity());
    }

    /**
     * Retrieve the related {@link BaseAppActivityHelper}.
     *
     * @return The related {@link BaseAppActivityHelper}.
     */
    protected BaseAppActivityHelper getBaseAppActivityHelper()
    {
        // All session, URL and loading calls below go through this helper, so they share the same
        // attachment precondition.
        return getMainActivity().getBaseAppActivityHelper();
    }

    /**
     * Retrieve the service URL of this application.
     *
     * @return The service URL of this application.
     */
    protected String getServiceUrl()
    {
        return getBaseAppActivityHelper().getServiceUrl();
    }

    /**
     * Retrieve the associated session ID.
     *
     * @return The associated session ID.
     */
    public String getSessionId()
    {
        return getBaseAppActivityHelper().getSessionId();
    }

    /**
     * Retrieve the instance ID of the application.
     *
     * @return The instance ID of the application.
     * @throws Exception if the instance ID cannot be found.
     */
    public String getInstanceId() throws Exception
    {
        // Propagates the helper's exception unchanged; callers must handle the failure when no
        // instance ID is available.
        return getBaseAppActivityHelper().getInstanceId();
    }

    /**
     * Show the loading indicator of the page.
     */
    protected void startLoading()
    {
        getBaseAppActivityHelper().startLoading();
    }

    /**
     * Finish showing the loading indicator of the page.
     */
    protected void finishLoading()
    {
        getBaseAppActivityHelper().finishLoading();
    }

    /**
     * Retrieve the application configuration of this application.
     *
     * @return The application configuration of this application.
     */
    public ApplicationConfiguration getApplicationConfiguration()
    {
        return getMainActivity().getApplicationConfiguration();
    }
}
