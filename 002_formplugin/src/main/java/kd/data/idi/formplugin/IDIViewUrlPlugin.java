/*
 * Shows the page whose address arrives in the viewUrl custom parameter inside the iframe control,
 * and hides that control when the address is empty or missing.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.StringUtils;

/**
 *
 * @Description 在 iframe 中显示传入的页面地址
 */
public class IDIViewUrlPlugin extends AbstractListPlugin {
    private static final String CONTROL_IFRAMEAP = "iframeap";

    private static final String PARAM_URL = "viewUrl";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 有地址时加载到 iframe，否则隐藏 iframe
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The parameter is cast to String, and both null and "" take the hide branch.
        String url = (String) fsp.getCustomParam(PARAM_URL);
        if (StringUtils.isNotEmpty(url)) {
            IFrame frame = this.getControl(CONTROL_IFRAMEAP);
            frame.setSrc(url);
        } else {
            this.getView().setVisible(false,CONTROL_IFRAMEAP);
        }
    }
}
