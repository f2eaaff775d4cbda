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
 * Tests begin behind the licence check: opens a page as FormView.open does, but from initialize on
 * (initialize, registerListener, new or loaded data, beforeBindData, afterBindData); preOpenForm, where the
 * plug-ins check the licence, is not fired. Custom parameters are taken as given.
 */
public final class PastLicence {
    private PastLicence() {
    }

    public static FormView open(FormShowParameter p) {
        FormView v = p instanceof ListShowParameter ? new ListView((ListShowParameter) p, null)
                : new FormView(p, null, p.getFormConfig());
        for (Plugin reg : v.pluginRegistrations()) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(reg.getClassName()).getDeclaredConstructor().newInstance();
                plugin.setView(v);
                v.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (EntityMetadataCache.isKnown(v.modelEntity())) {
            v.model = new AbstractFormDataModel(EntityMetadataCache.getDataEntityType(v.modelEntity())) {
            };
        }
        FormView.PAGES.put(v.getPageId(), v);
        v.plugins.forEach(IFormPlugin::initialize);
        v.plugins.forEach(x -> x.registerListener(new EventObject(v)));
        v.plugins.stream().filter(x -> v.model != null && x instanceof IDataModelChangeListener)
                .forEach(x -> v.model.addDataModelChangeListener((IDataModelChangeListener) x));
        v.loadData();
        v.plugins.forEach(x -> x.beforeBindData(new EventObject(v)));
        v.plugins.forEach(x -> x.afterBindData(new EventObject(v)));
        return v;
    }
}
