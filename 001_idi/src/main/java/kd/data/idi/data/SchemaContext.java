/*
 * Carries the state of one decision table run for the current thread: the schema, the bill's type,
 * id and object, option flags, external courier parameters, and caches of general ledger period
 * ids and account tables. The static create, get and remove methods bind an instance to the
 * calling thread through a ThreadLocal. Code later on that thread reads it with get() instead of
 * passing it along. remove() must be called when the run ends, or the thread keeps the previous
 * run's context. The two ledger caches start empty and are filled only through their setters.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatObject;
import kd.data.idi.engine.courier.service.CourierParam;

/**
 * 当前决策表的上下文环境
 */
public class SchemaContext {
    /**
     * Each thread sees only its own context. get() returns null on a thread where create was never
     * called, or after remove.
     */
    protected static final ThreadLocal<SchemaContext> current=new ThreadLocal<SchemaContext>();

    private Schema schema;
    private String entityType;
    private Object billId;

    /**
     * Debug is on by default until setDebug(false) is called.
     */
    private boolean debug=true;

    private FormatObject userFormatObject;

    //存放当前的总账期间id
    private Map<Long,Long> currentGLPeriodId=new HashMap<>();
    //存放当前的总账科目表
    private Map<String,DynamicObject> currentGLAccountTable=new HashMap<>();
    //存放配置在外部的参数
    private Map<String,CourierParam> courierParam;
    //保存当前的单据
    private DynamicObject billObj;

    private boolean billControl;

    /**
     * Same shape as the map Schema.achieveLcTemplateField builds: template id to a set of field
     * names.
     */
    private Map<Long, Set<String>> lcTemplateFieldMap;

    private String pageId;

    private String traceId;
    //存放源实体类型
    private MainEntityType srcEntityType;
    //是否需要高亮
    private boolean needHighLight;
    //是否需要AI附件
    private boolean needAiAttachment;
    //是否需要刷新AI结果
    private boolean needRefreshAiResult;
    //来源于后台调用
    private boolean isBackstage;

    /**
     * Makes a new empty context and binds it to this thread, replacing any context already bound
     * there.
     */
    public static SchemaContext create(){
        SchemaContext context=new SchemaContext();
        current.set(context);
        return context;
    }

    /**
     * Binds an existing instance instead of a new one, so the same context can be installed on
     * another thread. Passing null leaves get() returning null.
     */
    public static SchemaContext create(SchemaContext context){
        current.set(context);
        return context;
    }

    public static void remove(){
        current.remove();
    }

    public static SchemaContext get(){
        return current.get();
    }


    public Long getCurrentGLPeriodId(Long periodType){
        return currentGLPeriodId.get(periodType);
    }

    public void setCurrentGLPeriodId(Long periodType,Long currentGLPeriodId){
        this.currentGLPeriodId.put(periodType, currentGLPeriodId);
    }

    /**
     * The key is built from each Number's string form, so org 100 with book type 2 looks up
     * "100_2". A Long 100 and an Integer 100 give the same key. The getter and the setter must
     * keep this format in step.
     */
    public DynamicObject getCurrentGLAccountTable(Number orgId,Number bookTypeId) {
        return currentGLAccountTable.get(orgId+"_"+bookTypeId);
    }

    public void setCurrentGLAccountTable(Number orgId,Number bookTypeId,DynamicObject accountTable) {
        this.currentGLAccountTable.put(orgId+"_"+bookTypeId,accountTable);
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    /**
     * Returns only what setSelfBill stored, and nothing is loaded here, so it is null until a bill
     * has been set.
     */
    public DynamicObject getSelfBill() {
        return billObj;
    }

    public void setSelfBill(DynamicObject bill) {
        billObj=bill;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public FormatObject getUserFormatObject() {
        return userFormatObject;
    }

    public void setUserFormatObject(FormatObject userFormatObject) {
        this.userFormatObject = userFormatObject;
    }

    public Map<String, CourierParam> getCourierParam() {
        return courierParam;
    }

    public void setCourierParam(Map<String, CourierParam> courierParam) {
        this.courierParam = courierParam;
    }

    public boolean isBillControl() {
        return billControl;
    }

    public void setBillControl(boolean billControl) {
        this.billControl = billControl;
    }

    public Map<Long, Set<String>>  getLcTemplateFieldMap() {
        return lcTemplateFieldMap;
    }

    public void setLcTemplateFieldMap(Map<Long, Set<String>> lcTemplateFieldMap) {
        this.lcTemplateFieldMap = lcTemplateFieldMap;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }

    public boolean isNeedHighLight() {
        return needHighLight;
    }

    public void setNeedHighLight(boolean needHighLight) {
        this.needHighLight = needHighLight;
    }

    public boolean isNeedAiAttachment() {
        return needAiAttachment;
    }

    public void setNeedAiAttachment(boolean needAiAttachment) {
        this.needAiAttachment = needAiAttachment;
    }

    public boolean isNeedRefreshAiResult() {
        return needRefreshAiResult;
    }

    public void setNeedRefreshAiResult(boolean needRefreshAiResult) {
        this.needRefreshAiResult = needRefreshAiResult;
    }

    public boolean isBackstage() {
        return isBackstage;
    }

    public void setBackstage(boolean backstage) {
        isBackstage = backstage;
    }
}
