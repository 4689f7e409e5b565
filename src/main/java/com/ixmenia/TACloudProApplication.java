/*
 * Application entry point that starts ACRA crash reporting and, on devices up to KitKat Watch,
 * tries to update the security provider through Google Play services and prepare a TLS 1.2
 * context.
 */
package com.ixmenia;

import android.app.Application;
import android.os.Build;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are posted as JSON to the formUri endpoint.
 */
@ReportsCrashes( formKey = "", formUri = "https://reports.example/acra3.php", reportType = HttpSender.Type.JSON )

public class TACloudProApplication extends Application {
   @Override
   public void onCreate() {
      super.onCreate();

      // The following line triggers the initialization of ACRA
      ACRA.init(this);

      // On older devices update the security provider and set up a TLSv1.2 context
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
         try {
            // Updates the platform security provider via Google Play services; the two Play
            // services exceptions below are thrown when that cannot be done.
            ProviderInstaller.installIfNeeded(getApplicationContext());

            // The context is initialised with the default key managers, trust managers and random
            // source.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
         } catch (GooglePlayServicesRepairableException e) {
            // Each failure here is only printed, so startup continues without the update.
            e.printStackTrace();
         } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
         } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
         } catch (KeyManagementException e) {
            e.printStackTrace();
         }
      }
   }
}
