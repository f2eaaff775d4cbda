/*
 * Serializable base type shared by the request parameter classes for external integrations.
 */
package kd.data.idi.api.external.impl;

import java.io.Serializable;

/**
 * 外部对接的请求参数
 */
public abstract class AbutmentParam implements Serializable {
    private static final long serialVersionUID = 2430861637734412455L;
}
