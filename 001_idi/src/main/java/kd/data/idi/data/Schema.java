/*
 * Holds one decision table's configuration: its number, name, start condition, lists of Area and
 * GradeItem, analysis mode, id and highlight flag. The query methods walk the area and grade lists
 * and hand each element the work. extractProperties collects field names from the areas.
 * hasControl checks areas first and then grades. hasLC and achieveLcTemplateField look only at the
 * areas. Null or empty lists count as having nothing, except in extractProperties, which needs the
 * area list to be set.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;

public class Schema {

    private String number;
    private String name;
    private IDICondition startCondition;
    private List<Area> area;
    private List<GradeItem> grade;

    private String analysisMode;
    private long id;
    //是否要高亮
    private boolean highLight;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public List<GradeItem> getGrade() {
        return grade;
    }

    public void setGrade(List<GradeItem> grade) {
        this.grade = grade;
    }

    public List<Area> getArea() {
        return area;
    }

    public void setArea(List<Area> area) {
        this.area = area;
    }

    public boolean isHighLight() {
        return highLight;
    }

    public void setHighLight(boolean highLight) {
        this.highLight = highLight;
    }

    /**
     * Starts a new set holding "id", and each Area adds the fields it needs for billType into that
     * same set. Because it is a HashSet, a field named by several areas appears once. getArea()
     * must not return null, since the loop runs over it directly.
     */
    public Set<String> extractProperties(String billType){
        Set<String> varSet=new HashSet<>();
        varSet.add("id");
        for(Area area : getArea()){
            area.extractProperties(varSet,billType);
        }
        return  varSet;
    }

    public String getAnalysisMode() {
        return analysisMode;
    }

    public void setAnalysisMode(String analysisMode) {
        this.analysisMode = analysisMode;
    }

    /**
     * Control from the decision areas is checked first, and the grade items are consulted only
     * when no area reports control.
     */
    public boolean hasControl(){
        if(decisionHasControl()){
            return true;
        }
        if(gradeHasControl()){
            return true;
        }
        return false;
    }

    /**
     * A null or empty area list gives false, and the loop stops at the first area whose hasControl
     * is true.
     */
    public boolean decisionHasControl() {
        if(area!=null&&!area.isEmpty()) {
            for (Area a : area) {
                if (a.hasControl()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works the same way for grade items: null or empty gives false, and the first item with
     * control ends the search.
     */
    public boolean gradeHasControl() {
        if(grade!=null&&!grade.isEmpty()){
            for(GradeItem gradeItem:grade){
                if(gradeItem.hasControl()){
                    return true;
                }
            }
        }
        return  false;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * True as soon as any area reports hasLC, and false for a null or empty list.
     */
    public boolean hasLC() {
        if (area != null && !area.isEmpty()) {
            for(Area a : area) {
                if (a.hasLC()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取该决策表控制类分析涉及到的控制类模板配置的分视图草稿的字段
     */
    public Map<Long, Set<String>> achieveLcTemplateField(String billType) {
        // Merges the per-area maps of template id to field names, skipping areas without LC. For
        // example, area A gives {5:[a,b]} and area B gives {5:[c], 7:[d]}, which yields
        // {5:[a,b,c], 7:[d]}. The first set seen for an id is stored as the area returned it, so
        // later merges addAll into that area's own set. A stored set that is empty is replaced
        // rather than extended.
        Map<Long, Set<String>> lcTemplateFieldMap = new HashMap<>(10);
        if (area != null && !area.isEmpty()) {
            for(Area a : area) {
                if (a.hasLC()) {
                    Map<Long, Set<String>> areaLcTemplateFieldMap = a.achieveLcTemplateField(billType);
                    areaLcTemplateFieldMap.forEach((templateId, fieldSet) -> {
                        Set<String> lcTemplateFieldSet = lcTemplateFieldMap.get(templateId);
                        if (CollectionUtils.isNotEmpty(lcTemplateFieldSet)) {
                            lcTemplateFieldSet.addAll(fieldSet);
                        } else {
                            lcTemplateFieldSet = fieldSet;
                            lcTemplateFieldMap.put(templateId, lcTemplateFieldSet);
                        }
                    });
                }
            }
        }
        return lcTemplateFieldMap;
    }

}
