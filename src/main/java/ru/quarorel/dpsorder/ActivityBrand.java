package ru.quarorel.dpsorder;

import org.androidannotations.annotations.EActivity;

/**
 * The brand picker of the builds without the old design: the same list and picks as
 * ActivityBrandOldDesign.
 */
@EActivity(R.layout.activity_brand_old_design)
public class ActivityBrand extends ActivityBrandOldDesign {
}
