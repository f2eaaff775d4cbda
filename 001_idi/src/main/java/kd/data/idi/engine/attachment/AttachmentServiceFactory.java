/*
 * Hands out a new IAttachmentService for a given check method, or the single test service if one
 * has been installed. Both methods are synchronized on the class, so installing and reading the
 * override do not interleave.
 */
package kd.data.idi.engine.attachment;

import kd.data.idi.data.attachment.CheckMethodEnum;

public class AttachmentServiceFactory {
    /**
     * When non-null, this instance is returned for every check method.
     */
    private static IAttachmentService testAttachmentService = null;

    public static synchronized IAttachmentService getServiceInstance(CheckMethodEnum checkMethod) {
        if (testAttachmentService != null) {
            return testAttachmentService;
        }
        // LC and FGPTAS get their own services; PRESET and any other value fall to the default. A
        // null checkMethod throws here.
        switch (checkMethod) {
            case LC:
                return new LCAttachmentServiceImpl();
            case FGPTAS:
                return new GPTAttachmentServiceImpl();
            case PRESET:
            default:
                return new AIAttachmentServiceImpl();
        }
    }

    /**
     * Passing null removes the override and restores normal selection.
     */
    public static synchronized void setTestAttachmentService(IAttachmentService attachmentService) {
        testAttachmentService = attachmentService;
    }
}
