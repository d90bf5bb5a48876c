package com.solrelio.wlhostappjvc;

import static android.content.ContentValues.TAG;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.WLVersionInfo;
import com.solrelio.weblink.core.authentication.DeviceIdentity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AboutFragment extends Fragment
{

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_about, container, false);

        String appVersion = "";

        try
        {
            // If the fragment is detached, getActivity() is null; the NullPointerException is
            // caught below and the version stays empty.
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo appInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
            if (appInfo != null && appInfo.versionName != null)
            {
                appVersion = appInfo.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Could not retrieve version info",e);
        }
        catch (NullPointerException e)
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Fragment activity is null",e);
        }

        ((TextView)view.findViewById(R.id.tvVersion)).setText(appVersion);

        //Set version of WebLink client SDK
        setWebLinkClientSDKVersion(view);

        // Toolbar lookup goes through the shared MainActivity instance; the title is set only when
        // the toolbar exists.
        final Toolbar toolBar = MainActivity.getInstance().findViewById(R.id.toolbar);
        // update the custom title
        if (toolBar != null)
        {
            TextView tv = toolBar.findViewById(R.id.custom_toolbar_title);
            tv.setText(R.string.about);
            MainActivity.getInstance().getSupportActionBar().show();
        }

        ImageView iv = view.findViewById(R.id.btnSourceSoftwareNotice);
        iv.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.openSourceSoftwareFragment));

        iv = view.findViewById(R.id.btnUserLicenseAgreement);
        iv.setOnClickListener(Navigation.createNavigateOnClickListener(R.id.webContentFragment));

        String copyrightText = getResources().getString(R.string.copyright_abalta);
        String updatedText = getUpdatedCopyrightText(copyrightText, WLVersionInfo.BUILD_DATE);
        if (!TextUtils.isEmpty(updatedText) )
        {
            TextView tv = view.findViewById(R.id.tvCopyright);
            tv.setText(updatedText);
        }
        return view;
    }

    /**
     * The SDK version row and its separator are only made visible when a device identity with a
     * non-empty SDK version is available.
     */
    private void setWebLinkClientSDKVersion(View view){
        DeviceIdentity deviceIdentity = WLHostAppUtils.getDeviceIdentity();
        if (deviceIdentity != null && !TextUtils.isEmpty(deviceIdentity.getWLSDKVersion())){
            View separator = view.findViewById(R.id.separatorWLSDKVersion);
            LinearLayout layoutWLSDKVersion = view.findViewById(R.id.layoutWLSDKVersion);
            TextView tvWLSDKVersion = view.findViewById(R.id.tvWLSDKVersion);

            tvWLSDKVersion.setText(deviceIdentity.getWLSDKVersion());
            if (separator.getVisibility() != View.VISIBLE)
            separator.setVisibility( View.VISIBLE );
            if (layoutWLSDKVersion.getVisibility() != View.VISIBLE)
                layoutWLSDKVersion.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Looks for a pattern (20XX) in copyrightText and checks if this year is smaller that the
     * build time year in buildTimestamp.
     * If yes - it replaces the year in copyrightText with the build year and returns the
     * updated text.
     * @param copyrightText     original copyright text
     * @param buildTimestamp    build date and time in format
     * @return The updated text or null if no changes are required.
     */
    @Nullable
    protected String getUpdatedCopyrightText(String copyrightText, String buildTimestamp)
    {
        // the max year element in the copyright text
        String maxTextYear = "";
        // Matches four-digit years 2000 to 2099 that are not part of a longer digit run, so
        // "12024" or "20245" do not match.
        final String REGEXP_YEAR_FORMAT = "(?<![0-9])20\\d{2}(?![0-9])";

        // Check the copyright text for years
        Pattern pattern = Pattern.compile(REGEXP_YEAR_FORMAT);
        Matcher matcher = pattern.matcher(copyrightText);

        // find the year with the max value
        while (matcher.find())
        {
            String foundYear = matcher.group();
            // Plain string comparison works because every match has exactly four digits.
            if (foundYear.compareTo(maxTextYear) > 0){
                maxTextYear = foundYear;
            }
        }

        // if no years found return
        if (maxTextYear.equals( "" ))
        {
            return null;
        }
        // check the build date
        pattern = Pattern.compile(REGEXP_YEAR_FORMAT);
        matcher = pattern.matcher(buildTimestamp);

        String buildYear = "";
        // check if there is more than one year in the build date - if yes - return
        while (matcher.find())
        {
            // A second year-like match makes the build year ambiguous, so no update is made.
            if (!buildYear.equals( "" ))
            {
                return null;
            }

            buildYear = matcher.group();
        }
        // no years in the build date return
        if (buildYear.equals( "" ))
        {
            return null;
        }

        // if the build year is bigger than the max year in the text
        // change the text and return the updated text
        if (buildYear.compareTo(maxTextYear) > 0){
            // replace() swaps every occurrence of the max year, not only the first.
            return copyrightText.replace(maxTextYear, buildYear);
        }

        return null;
    }
}
