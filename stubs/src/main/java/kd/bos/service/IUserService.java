// Stand-in of the Kingdee Cosmic platform: the view service that tells who the current user is.
package kd.bos.service;

public interface IUserService {
    long getCurrentUserId();
}
