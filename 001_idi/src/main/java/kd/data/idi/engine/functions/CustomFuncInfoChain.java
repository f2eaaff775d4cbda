/*
 * Carries the state that the custom-function evaluators share while rewriting one rule script: the
 * script text, each call's result keyed by call text, and the entries the calls read. The map and
 * set getters create empty containers on first use, so evaluators can add to them directly. merge
 * folds another chain's results and entries into this one.
 */
package kd.data.idi.engine.functions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CustomFuncInfoChain {

    private String dealScript;

    private Map<String, Object> funcValueMap;

    private Map<String, Object> intactFuncValueMap;

    private Set<String> entrySet;

    public CustomFuncInfoChain() {
    }

    /**
     * Leaves the intact value map and the entry set null until their getters first run.
     */
    public CustomFuncInfoChain(String dealScript, Map<String, Object> funcValueMap) {
        this.dealScript = dealScript;
        this.funcValueMap = funcValueMap;
    }

    public String getDealScript() {
        return dealScript;
    }

    public void setDealScript(String dealScript) {
        this.dealScript = dealScript;
    }

    public Map<String, Object> getFuncValueMap() {
        if (funcValueMap == null) {
            funcValueMap = new HashMap<>(4);
        }
        return funcValueMap;
    }

    public void setFuncValueMap(Map<String, Object> funcValueMap) {
        this.funcValueMap = funcValueMap;
    }

    public Set<String> getEntrySet() {
        if (entrySet == null) {
            entrySet = new HashSet<>(4);
        }
        return entrySet;
    }

    public void setEntrySet(Set<String> entrySet) {
        this.entrySet = entrySet;
    }

    public Map<String, Object> getIntactFuncValueMap() {
        if (intactFuncValueMap == null) {
            intactFuncValueMap = new HashMap<>(4);
        }
        return intactFuncValueMap;
    }

    public void setIntactFuncValueMap(Map<String, Object> intactFuncValueMap) {
        this.intactFuncValueMap = intactFuncValueMap;
    }

    /**
     * 合并对象
     */
    public void merge(CustomFuncInfoChain other) {
        Map<String, Object> targetFuncValueMap = other.getFuncValueMap();
        Map<String, Object> targetIntactFuncValueMap = other.getIntactFuncValueMap();
        mergeMap(targetFuncValueMap, this.getFuncValueMap());
        mergeMap(targetIntactFuncValueMap, this.getIntactFuncValueMap());
        this.getEntrySet().addAll(other.getEntrySet());
    }

    /**
     * Values from the other chain's map overwrite this chain's values. The exception is a Map
     * value, which is merged key by key into an existing Map under the same key. When no Map
     * exists there, the other chain's Map object itself is stored, so later merges into that key
     * change both chains.
     */
    private void mergeMap(Map<String, Object> targetFuncValueMap, Map<String, Object> currentFuncValueMap) {
        if (targetFuncValueMap != null && !targetFuncValueMap.isEmpty()) {
            targetFuncValueMap.forEach((k, v) -> {
                if (v instanceof Map) {
                    Map<Object, Object> valueMap = (Map<Object, Object>) currentFuncValueMap.get(k);
                    if (valueMap == null) {
                        currentFuncValueMap.put(k, v);
                    } else {
                        valueMap.putAll((Map<Object, Object>) v);
                    }
                } else {
                    currentFuncValueMap.put(k, v);
                }
            });
        }
    }
}
