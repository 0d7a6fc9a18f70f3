/*
 * Carries a device's reported settings and status as plain fields, each with a getter and setter,
 * plus a nested CapabilityBean for capability flags that is attached through setCapability.
 * Nothing is validated or derived: every setter stores its argument as given and every getter
 * returns the stored value. Most int fields start at -1. The firmware code, SD sizes and
 * record-day estimate start at 0, so for those an unset value looks the same as a real zero.
 */
package com.rallaria.easycamsdk;

public class ECDevInfoParam
{
    /**
     * Values for mPwrFreq: 60 Hz is 0 and 50 Hz is 1, not the other way round.
     */
    public static final int POWER_FREQ_60HZ = 0;
    public static final int POWER_FREQ_50HZ = 1;
    
    /**
     * Values for mBatType. They reuse 0 and 1 from the POWER_FREQ pair, so the field, not the
     * number, gives the meaning.
     */
    public static final int BAT_TYPE_OLD = 0;
    public static final int BAT_TYPE_NEW = 1;
    
    /**
     * Value defined for sdCardFormatErr; setSdCardFormatErr does not check against it.
     */
    public static final int SD_CARD_TYPE_ERROR  = 1;//sd卡格式不对
    
    private String mFWVerName;
    private int mFWVerCode;
    private String mProductName;
    private String mModelName;
    /**
     * -1 marks unset, a value that neither POWER_FREQ constant uses.
     */
    private int mPwrFreq = -1;
    private int mBatPercent = -1;
    /**
     * Seconds held in a signed int; like most fields around it, this starts at -1 until set.
     */
    private int mUtcTimeSec = -1;
    private int mTimeZone = -1;
    private int mTimeDst = -1;
    private int mLangCode = -1;
    /**
     * These three have no initializer, so they read 0 before being set, the same as a real empty
     * card or a zero-day estimate.
     */
    private int mSdTotalMB;
    private int mSdFreeMB;
    private int mEstimateRecordDays;
    private int mRecordMode = -1;
    private int mTalkVol = -1;
    /**
     * Flag-style fields from here down also start at -1 and accept any int.
     */
    private int mRemoveAlarmEnable = -1;
    private int mBatType = -1;
    private int mDisableChargingBlink = -1;
    private int mIndicatorEnable = -1;
    private int mRingVolume = -1;
    private int mMicVolume = -1;
    /**
     * Independent of CapabilityBean.supportCW2015; setting one does not change the other, so
     * callers must pick which one they read.
     */
    private int mSupportCW2015 = -1;

    /**
     * Null until setCapability is called; getCapability returns this reference as stored.
     */
    private CapabilityBean capability;
    
    /**
     * -1 until set, like the m-prefixed status fields above.
     */
    private int sdCardFormatErr = -1;

    public int getSdCardFormatErr() {
        return sdCardFormatErr;
    }

    /**
     * Stores any int, including values other than SD_CARD_TYPE_ERROR; there is no range check.
     */
    public void setSdCardFormatErr(int sdCardFormatErr) {
        this.sdCardFormatErr = sdCardFormatErr;
    }
    
    public String getFWVerName()
    {
        return mFWVerName;
    }

    public void setFWVerName(String mFWVerName)
    {
        this.mFWVerName = mFWVerName;
    }

    public int getFWVerCode()
    {
        return mFWVerCode;
    }

    public void setFWVerCode(int mFWVerCode)
    {
        this.mFWVerCode = mFWVerCode;
    }

    public String getProductName()
    {
        return mProductName;
    }

    public void setProductName(String mProductName)
    {
        this.mProductName = mProductName;
    }

    public String getModelName()
    {
        return mModelName;
    }

    public void setModelName(String mModelName)
    {
        this.mModelName = mModelName;
    }

    public int getPwrFreq()
    {
        return mPwrFreq;
    }

    /**
     * Accepts any int; a value other than POWER_FREQ_60HZ or POWER_FREQ_50HZ is not rejected.
     */
    public void setPwrFreq(int mPwrFreq)
    {
        this.mPwrFreq = mPwrFreq;
    }

    public int getBatPercent()
    {
        return mBatPercent;
    }

    public void setBatPercent(int mBatPercent)
    {
        this.mBatPercent = mBatPercent;
    }

    public int getUtcTimeSec()
    {
        return mUtcTimeSec;
    }

    public void setUtcTimeSec(int mUtcTimeSec)
    {
        this.mUtcTimeSec = mUtcTimeSec;
    }

    public int getTimeZone()
    {
        return mTimeZone;
    }

    public void setTimeZone(int mTimeZone)
    {
        this.mTimeZone = mTimeZone;
    }

    public int getTimeDst()
    {
        return mTimeDst;
    }

    public void setTimeDst(int mTimeDst)
    {
        this.mTimeDst = mTimeDst;
    }

    public int getLangCode()
    {
        return mLangCode;
    }

    public void setLangCode(int mLangCode)
    {
        this.mLangCode = mLangCode;
    }

    public int getSdTotalMB()
    {
        return mSdTotalMB;
    }

    public void setSdTotalMB(int mSdTotalMB)
    {
        this.mSdTotalMB = mSdTotalMB;
    }

    public int getSdFreeMB()
    {
        return mSdFreeMB;
    }

    public void setSdFreeMB(int mSdFreeMB)
    {
        this.mSdFreeMB = mSdFreeMB;
    }

    public int getEstimateRecordDays()
    {
        return mEstimateRecordDays;
    }

    public void setEstimateRecordDays(int mEstimateRecordDays)
    {
        this.mEstimateRecordDays = mEstimateRecordDays;
    }

    public int getRecordMode()
    {
        return mRecordMode;
    }

    public void setRecordMode(int mRecordMode)
    {
        this.mRecordMode = mRecordMode;
    }

    public int getTalkVol()
    {
        return mTalkVol;
    }

    public void setTalkVol(int mTalkVol)
    {
        this.mTalkVol = mTalkVol;
    }

    public int getRemoveAlarmEnable()
    {
        return mRemoveAlarmEnable;
    }

    public void setRemoveAlarmEnable(int mRemoveAlarmEnable)
    {
        this.mRemoveAlarmEnable = mRemoveAlarmEnable;
    }

    public int getBatType()
    {
        return mBatType;
    }

    /**
     * Accepts any int, like setPwrFreq; BAT_TYPE_OLD and BAT_TYPE_NEW are the defined values.
     */
    public void setBatType(int mBatType)
    {
        this.mBatType = mBatType;
    }

    public int getDisableChargingBlink()
    {
        return mDisableChargingBlink;
    }

    public void setDisableChargingBlink(int mDisableChargingBlink)
    {
        this.mDisableChargingBlink = mDisableChargingBlink;
    }

    public int getIndicatorEnable()
    {
        return mIndicatorEnable;
    }

    public void setIndicatorEnable(int mIndicatorEnable)
    {
        this.mIndicatorEnable = mIndicatorEnable;
    }

    public int getRingVolume()
    {
        return mRingVolume;
    }

    public void setRingVolume(int mRingVolume)
    {
        this.mRingVolume = mRingVolume;
    }

    public int getMicVolume()
    {
        return mMicVolume;
    }

    public void setMicVolume(int mMicVolume)
    {
        this.mMicVolume = mMicVolume;
    }

    public int getSupportCW2015()
    {
        return mSupportCW2015;
    }

    public void setSupportCW2015(int mSupportCW2015)
    {
        this.mSupportCW2015 = mSupportCW2015;
    }
    
    /**
     * 英语
     */
    public static final int LANGUAGE_CODE_US = 0;
    
    /**
     * 简中
     */
    public static final int LANGUAGE_CODE_CN_SIMPLE = 1;

    /**
     * 德语
     */
    public static final int LANGUAGE_CODE_DE = 2;
    
    /**
     * 法语
     */
    public static final int LANGUAGE_CODE_FR = 3;
    /**
     * 希伯来语
     */
    public static final int LANGUAGE_CODE_HE = 4;

    /**
     * led类型
     */
    public static final int LEDTYPE = 1;

    /**
     * Returns null if setCapability was never called, so callers must check before reading flags.
     */
    public CapabilityBean getCapability() {
        return capability;
    }

    /**
     * Stores the reference itself, so later changes made to the bean through another reference
     * show up here.
     */
    public void setCapability(CapabilityBean capability) {
        this.capability = capability;
    }

    /**
     * Capability flags kept apart from the outer fields; every int here starts at 0, and platform
     * starts null.
     */
    public static class CapabilityBean{
        private  String  platform ;
        private int devType;
        private int dualPir;
        private int supportCW2015;
        private int audioSampeRate;
        /**
         * Starts at 0; the outer LEDTYPE constant is 1.
         */
        private int ledType;
        /**
         * Set to 0 explicitly, the same as Java's default for int, so it behaves like the other
         * flags until set.
         */
        private int supportPtz = 0;

        public int getLedType() {
            return ledType;
        }

        public void setLedType(int ledType) {
            this.ledType = ledType;
        }

        public String getPlatform() {
            return platform;
        }
        public void setPlatform(String platform) {
            this.platform = platform;
        }
        public int getDevType() {
            return devType;
        }
        public void setDevType(int devType) {
            this.devType = devType;
        }
        public int getDualPir() {
            return dualPir;
        }
        public void setDualPir(int dualPir) {
            this.dualPir = dualPir;
        }
        public int getSupportCW2015() {
            return supportCW2015;
        }
        public void setSupportCW2015(int supportCW2015) {
            this.supportCW2015 = supportCW2015;
        }

        public int getAudioSampeRate() {
            return audioSampeRate;
        }

        public void setAudioSampeRate(int audioSampeRate) {
            this.audioSampeRate = audioSampeRate;
        }

        public int getSupportPtz() {
            return supportPtz;
        }

        public void setSupportPtz(int supportPtz) {
            this.supportPtz = supportPtz;
        }
    }
}
