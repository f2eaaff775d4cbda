// Stand-in of the Kingdee Cosmic platform: the view service that tells the current time of the server.
package kd.bos.service;

import java.util.Date;

public interface ITimeService {
    Date getCurrentSystemTime();
}
