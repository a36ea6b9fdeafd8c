package com.talreria.core.tablet;

import com.talreria.core.ViewQRItem;

/**
 * The tablet form of ViewQRItem. MainActivity starts it after a scan with the same extras the phone
 * screen takes: the scanned item under ViewQRItem.QR_ITEM_PARAM_NAME and the "CONTENT_HEADER" of
 * the entry that asked for the scan.
 */
public class TabletViewQRItem extends ViewQRItem {
}
