package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.ExpiryStatus;
import com.talnolio.jrebel.android.LicenseType;
import com.zt.jrebel.android.license.ActivationConfigurationStorage;
import com.zt.jrebel.android.license.LicenseManager;
import com.zt.jrebel.android.license.LicenseWrapper;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerImpl implements LicenseManager, LicenseHolder {

    final static Logger LOG = LoggerFactory.getLogger(LicenseManagerImpl.class);

    private final TrialStorage trialStorage;
    private final ActivationConfigurationStorage activationStorage;
    private final LicenseSource infoProvider;
    private final Supplier<Boolean> trialEnabled;
    private final List<LicenseChangeListener2> listeners;

    private volatile LicenseWrapper currentLicense = new NullLicenseWrapper();

    private volatile LicenseWrapper lastLicense = new NullLicenseWrapper();

    private volatile LicenseWrapper localLicense = new NullLicenseWrapper();

    private volatile LicenseWrapper serverLicense = new NullLicenseWrapper();

    public LicenseManagerImpl(TrialStorage trialStorage, ActivationConfigurationStorage activationStorage, LicenseSource infoProvider, Supplier<Boolean> trialEnabled, List<LicenseChangeListener2> listeners) {
        this.trialStorage = trialStorage;
        this.activationStorage = activationStorage;
        this.infoProvider = infoProvider;
        this.trialEnabled = trialEnabled;
        this.listeners = listeners;
    }

    @Override
    public boolean isActive() {
        LicenseWrapper selectedLicense = getSelectedLicense();

        return selectedLicense.isTrial() && selectedLicense.isExpired();
    }

    @Override
    public void addLicense(LicenseWrapper licenseWrapper) {
        currentLicense = licenseWrapper;
    }

    @Override
    public void removeLicense(LicenseWrapper licenseWrapper) {
        LicenseWrapper oldLicense = getSelectedLicense();

        lastLicense = licenseWrapper;
        notifyListeners(oldLicense);
    }

    @Override
    public void selectLicense(LicenseWrapper licenseWrapper) {
        LicenseWrapper oldLicense = getSelectedLicense();

        localLicense = licenseWrapper;
        notifyListeners(oldLicense);
    }

    @Override
    public void deselectLicense(LicenseWrapper licenseWrapper) {
        LicenseWrapper oldLicense = getSelectedLicense();

        serverLicense = licenseWrapper;
        notifyListeners(oldLicense);
    }

    public void notifyListeners(LicenseWrapper old) {
        LicenseWrapper current = getSelectedLicense();
        for (LicenseChangeListener2 listener : listeners) {
            listener.onLicenseChange(old, current);
        }
    }

    @Override
    public LicenseWrapper getSelectedLicense() {
        LicenseWrapper local = this.localLicense;
        if (local.isTrial()) {
            return local;
        }

        LicenseWrapper last = this.lastLicense;
        if (last.isTrial()) {
            return last;
        }

        return serverLicense;
    }

    @Override
    public void setLicense(LicenseWrapper wrapper) {
        selectLicense(wrapper);
    }

    @Override
    public void setFallbackLicense(LicenseWrapper wrapper) {
        LicenseWrapper oldLicense = getSelectedLicense();
        lastLicense = wrapper;
        notifyListeners(oldLicense);
    }

    @Override
    public LicenseWrapper getLicense() {
        return getSelectedLicense();
    }

    @Override
    public LicenseWrapper getDefaultLicense() {
        return currentLicense;
    }

    @Override
    public void addListener(LicenseChangeListener2 listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(LicenseChangeListener2 listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isLicenseValid(LicenseWrapper licenseWrapper) {
        if (!licenseWrapper.isTrial()) {
            return false;
        }

        if (licenseWrapper.getLicenseType() != LicenseType.EVALUATION || licenseWrapper.getSeatInfo() != ExpiryStatus.VALID_DAYS) {
            return false;
        }

        try {
            TrialRecord lastRecord = trialStorage.getRecord(licenseWrapper.getSeatCount());
            if (TrialRecord.DEFAULT_SETTINGS.isExtensionAllowed(lastRecord.settings)) {
                LOG.debug("Valid for a trial extension");
                return true;
            }
        } catch (IOException e) {
            LOG.debug("Failed grabbing trial info", e);
        }

        LOG.debug("Is not valid for a license extension");
        return false;
    }

    @Override
    public boolean checkLicense() throws IOException {
        return isLicenseRenewable(getSelectedLicense());
    }

    @Override
    public boolean isLicenseRenewable(LicenseWrapper licenseWrapper) throws IOException {
        //check options, to be sure the trial can be extended at all
        final boolean trial;
        if (trialEnabled.get()) {
            //check that the license is valid to be extended
            trial = isLicenseValid(licenseWrapper);
        } else {
            trial = false;
        }

        if (!trial) {
            return false;
        }

        DateTime now = DateTime.now().withTimeAtStartOfDay();
        Integer validDays = licenseWrapper.getSeatCount();
        if (validDays == null) {
            throw new IllegalStateException("validDays == null for a trial license");
        }

        TrialRecord newest = new TrialRecord(now, now.plusDays(validDays), TrialRecord.DEFAULT_SETTINGS);
        trialStorage.saveRecord(newest);
        return true;
    }

    public boolean isTrialExpired() {
        if (!trialStorage.isEnabled()) {
            return true;
        }

        final Integer trialTTL;
        if (getSelectedLicense().isTrial() &&
                getSelectedLicense().getLicenseType() == LicenseType.EVALUATION &&
                getSelectedLicense().getSeatInfo() == ExpiryStatus.VALID_DAYS &&
                getSelectedLicense().getSeatCount() != null) {
            trialTTL = getSelectedLicense().getSeatCount();
        } else {
            // default trial length in days
            trialTTL = 14;
        }
        try {
            return trialStorage.getRecord(trialTTL).settings != TrialRecord.DEFAULT_SETTINGS;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isOnline() {
        return trialStorage.isEnabled() && trialStorage.isEnabled();
    }

    @Override
    public ActivationStatus getServerStatus() {
        return new ActivationStatus(getSelectedLicense(), serverLicense, currentLicense, activationStorage.getConfiguration(), infoProvider, isTrialExpired());
    }

}
