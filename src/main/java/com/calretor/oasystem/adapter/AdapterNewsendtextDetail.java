/*
 * A thin subclass that hands its fields and attachments to AdapterDoWorkDetail unchanged; all row
 * building and tap handling happen in the parent.
 */
package com.calretor.oasystem.adapter;

import android.content.Context;

import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.EntityKeyValue;
import com.calretor.oasystem.network.DownloadInterface;

import java.util.ArrayList;

/**
 * Read-only detail list: field rows and attachment rows as in AdapterDoWorkDetail.
 */
public class AdapterNewsendtextDetail extends AdapterDoWorkDetail {

    public AdapterNewsendtextDetail(Context context, ArrayList<EntityKeyValue> arrayEntityKeyValue,
            ArrayList<AttachmentsEntity> arrayAttachments, DownloadInterface downloadInterface) {
        // arrayEntityKeyValue must not be null, since the parent reads its size for the field
        // count.
        super(context, arrayEntityKeyValue, arrayAttachments, downloadInterface);
    }
}
