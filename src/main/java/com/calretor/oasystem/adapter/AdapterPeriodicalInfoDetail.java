package com.calretor.oasystem.adapter;

import android.content.Context;

import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.PeriodicalInfoDetailEntity;
import com.calretor.oasystem.network.DownloadInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Row i shows title i with, in order, category, title, overDate and body.
 * A "附件" title is followed by one row per attachment of the entity; tapping one calls
 * onDownload with its index in getArrayAttachments().
 */
public class AdapterPeriodicalInfoDetail extends AdapterDoWorkDetail {
    private PeriodicalInfoDetailEntity periodicalInfoDetailEntity;

    public AdapterPeriodicalInfoDetail(Context context, ArrayList<String> arrayTitle, PeriodicalInfoDetailEntity periodicalInfoDetailEntity,
            DownloadInterface downloadInterface) {
        super(context, arrayTitle, downloadInterface);
        this.periodicalInfoDetailEntity = periodicalInfoDetailEntity;
    }

    @Override
    protected String getValue(int position) {
        switch (position) {
            case 0:
                return periodicalInfoDetailEntity.getCategory();
            case 1:
                return periodicalInfoDetailEntity.getTitle();
            case 2:
                return periodicalInfoDetailEntity.getOverDate();
            case 3:
                return periodicalInfoDetailEntity.getBody();
            default:
                return "";
        }
    }

    @Override
    protected List<AttachmentsEntity> getAttachments() {
        return titledAttachments(periodicalInfoDetailEntity.getArrayAttachments());
    }
}
