/*
 * An image view for one decoration component: bind picks the picture URL with mediaUrl, sets the
 * scale mode from the component's content and loads the picture through Glide.
 */
package com.talvatia.pay.saas.jhp.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.talvatia.pay.saas.model.DecorationData;

/** 图片组件：显示组件的一张图片，picShowType 为 normal 时完整显示，否则裁剪铺满。 */
final class JhpImageComponentView extends ImageView {

    JhpImageComponentView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    void bind(DecorationData.Component component) {
        // Set on every bind, because a view bound earlier may carry the other scale type.
        setScaleType("normal".equalsIgnoreCase(DecorationData.string(component.content, "picShowType"))
                ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
        String url = mediaUrl(component);
        // Without a URL the view stays empty, leaving the component's background to show.
        if (TextUtils.isEmpty(url)) {
            // Clearing also drops a picture or pending load from an earlier bind, so no stale
            // image stays.
            Glide.with(getContext()).clear(this);
        } else {
            // dontAnimate shows the loaded picture without a crossfade.
            Glide.with(getContext()).load(url).dontAnimate().into(this);
        }
    }

    /**
     * The component's picture: the first picture with a URL, else the first non-empty of the
     * content's imageUrl, picUrl, url, src and posterUrl; "" when there is none.
     */
    static String mediaUrl(DecorationData.Component component) {
        for (DecorationData.PicData picture : component.pictures) {
            if (!TextUtils.isEmpty(picture.picUrl)) return picture.picUrl;
        }
        return DecorationData.string(component.content, "imageUrl", "picUrl", "url", "src", "posterUrl");
    }
}
