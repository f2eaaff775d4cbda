/*
 * Builds a list or form view from a show parameter and creates the plugins registered for it. It
 * gives the view a data model when its entity metadata is known, registers the page under its page
 * id, then fires the plugin events in order and returns the ready view.
 */
package kd.bos.form;

import java.util.EventObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;

/**
 * 测试从许可检查之后开始：与 FormView.open 一样打开页面，但从 initialize 起触发事件（initialize、
 * registerListener、新建或加载数据、beforeBindData、afterBindData）；不触发插件检查许可的 preOpenForm。
 * 自定义参数按原样传入。
 */
public final class PastLicence {
    private PastLicence() {
    }

    public static FormView open(FormShowParameter p) {
        // List parameters get a ListView; all others get a FormView built from the parameter's
        // form config.
        FormView v = p instanceof ListShowParameter ? new ListView((ListShowParameter) p, null)
                : new FormView(p, null, p.getFormConfig());
        for (Plugin reg : v.pluginRegistrations()) {
            try {
                // Each plugin needs a no-argument constructor; reflection failures become
                // IllegalStateException.
                IFormPlugin plugin = (IFormPlugin) Class.forName(reg.getClassName()).getDeclaredConstructor().newInstance();
                plugin.setView(v);
                v.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // An unknown entity leaves the view without a model, which the listener step below checks
        // for.
        if (EntityMetadataCache.isKnown(v.modelEntity())) {
            v.model = new AbstractFormDataModel(EntityMetadataCache.getDataEntityType(v.modelEntity())) {
            };
        }
        // Registering by page id lets later lookups of this page find the view.
        FormView.PAGES.put(v.getPageId(), v);
        v.plugins.forEach(IFormPlugin::initialize);
        v.plugins.forEach(x -> x.registerListener(new EventObject(v)));
        // Data-change listeners are attached before loadData runs.
        v.plugins.stream().filter(x -> v.model != null && x instanceof IDataModelChangeListener)
                .forEach(x -> v.model.addDataModelChangeListener((IDataModelChangeListener) x));
        v.loadData();
        v.plugins.forEach(x -> x.beforeBindData(new EventObject(v)));
        v.plugins.forEach(x -> x.afterBindData(new EventObject(v)));
        return v;
    }
}
