/*
 * Translates between the plan settings stored by SettingsMgr and the DataPlan value object.
 * getDataPlan reads the stored fields and derives the current end date with
 * NetMonitorService.calcPlanEndDate. setDataPlan moves the given start date into the period that
 * contains now before saving it. Integer plan types map to BillingCycle through its ordinal and
 * valueOf.
 */
package com.daltario.datausage;

import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.settings.SettingsMgr;

import java.util.Calendar;

public class DataUsageSettingsMgr {
    private final SettingsMgr impl;


    public DataUsageSettingsMgr(SettingsMgr impl) {
        this.impl = impl;
    }

    public static class DataPlan {
        public long quota;
        public BillingCycle billingCycle;
        public int planPeriodValue;
        public Calendar currentStartDate;
        public Calendar currentEndDate;
        public long addonQuota;
        public Calendar addonStartDate;
        public Calendar addonExpiryDate;
        /**
         * The add-on counts only strictly between its start and expiry. Calendar.after and before
         * return false for a null argument, so a missing date gives 0.
         */
        public long getAddonQuotaByNow() {
            long rv = 0;
            Calendar now = Calendar.getInstance();
            if(now.after(addonStartDate) && now.before(addonExpiryDate)) {
                rv = addonQuota;
            }
            return rv;
        }
        public long getTotalQuotaByNow() {
            long rv;
            long addonQuotaByNow = getAddonQuotaByNow();
            // Long.MAX_VALUE stands for unlimited and is checked first, because adding to it would
            // wrap to a negative total, e.g. MAX_VALUE plus 1.
            if(quota == Long.MAX_VALUE || addonQuotaByNow == Long.MAX_VALUE) {
                rv = Long.MAX_VALUE;
            } else {
                rv = quota + addonQuotaByNow;
            }
            return rv;
        }
    }

    public DataPlan getDataPlan() {
        DataPlan rv = new DataPlan();
        rv.quota = impl.getQuota();
        // Unknown stored codes fall back to Monthly through valueOf.
        rv.billingCycle = BillingCycle.valueOf(impl.getPlanPeriodType());
        rv.planPeriodValue = impl.getPlanPeriodValue();
        rv.currentStartDate = impl.getPlanCurrentStartDate();
        // The end date is not stored; it is recomputed from the start date, the cycle, the period
        // value and the start's day of month.
        int calDayOfMonth = rv.currentStartDate.get(Calendar.DAY_OF_MONTH);
        rv.currentEndDate = NetMonitorService.calcPlanEndDate(rv.currentStartDate, rv.billingCycle.ordinal(), rv.planPeriodValue, calDayOfMonth);
        rv.addonQuota = impl.getAddonQuota();
        rv.addonStartDate = impl.getAddonStartDate();
        rv.addonExpiryDate = impl.getAddonExpiryDate();

        return rv;
    }

    public void setDataPlan(DataPlan dataPlan) {
        Calendar now = Calendar.getInstance();
        // trimStartDate changes the caller's Calendar in place, so dataPlan.currentStartDate is
        // also reset to midnight.
        Calendar calPlanStart = trimStartDate(dataPlan.currentStartDate);
        int calDayOfMonth = calPlanStart.get(Calendar.DAY_OF_MONTH);
        int pType = dataPlan.billingCycle.ordinal();
        int pVal = dataPlan.planPeriodValue;

        Calendar calPlanEndDate = NetMonitorService.calcPlanEndDate(calPlanStart, pType, pVal, calDayOfMonth);
        // Each pass computes the end of the preceding period by passing the negated period value,
        // then adds 1 ms to land on that period's start. It repeats until the start is no longer
        // in the future.
        while(now.before(calPlanStart)) {
            // The plan start date is in the future. Rewind it to current plan.
            calPlanStart = NetMonitorService.calcPlanEndDate(calPlanStart, pType, -pVal, calDayOfMonth);
            calPlanStart.add(Calendar.MILLISECOND, 1);
        }

        // Walks forward one period at a time: the next start is 1 ms after the current end, and a
        // new end is computed from it, until now falls on or before the end.
        while(now.after(calPlanEndDate)) {
            calPlanStart = (Calendar)calPlanEndDate.clone();
            calPlanStart.add(Calendar.MILLISECOND, 1);
            calPlanEndDate = NetMonitorService.calcPlanEndDate(calPlanStart, pType, pVal, calDayOfMonth);
        }


        // Only the adjusted start date is saved. Add-on dates are widened to whole days, with the
        // start at 00:00:00.000 and the expiry at 23:59:59.999, and null dates stay null.
        impl.saveDataPlan(
            dataPlan.quota,
            pType,
            pVal,
            calPlanStart,
            dataPlan.addonQuota,
            dataPlan.addonStartDate == null ? null : trimStartDate(dataPlan.addonStartDate),
            dataPlan.addonExpiryDate == null ? null : trimEndDate(dataPlan.addonExpiryDate)
        );
    }

    public Calendar trimStartDate(Calendar cal) {
        cal.set(Calendar.MILLISECOND,   0);
        cal.set(Calendar.SECOND,        0);
        cal.set(Calendar.MINUTE,        0);
        cal.set(Calendar.HOUR_OF_DAY,   0);
        return cal;
    }

    public Calendar trimEndDate(Calendar cal) {
        cal.set(Calendar.MILLISECOND,   999);
        cal.set(Calendar.SECOND,        59);
        cal.set(Calendar.MINUTE,        59);
        cal.set(Calendar.HOUR_OF_DAY,   23);
        return cal;
    }


    /**
     * Stored plan types are these ordinals, so the order of the constants must match the cases in
     * valueOf.
     */
    public enum BillingCycle {
        Daily,
        Weekly,
        Monthly;
        static BillingCycle valueOf(int val) {
            BillingCycle rv;
            switch(val) {
                case 0: rv = Daily; break;
                case 1: rv = Weekly; break;
                case 2: rv = Monthly; break;
                default: rv = Monthly; break;
            }
            return rv;
        }
    }
}
