// Stand-in of the Kingdee Cosmic platform: the page's client state as the server sees it (selected entry rows).
package kd.bos.form;

import kd.bos.form.control.EntryState;

public interface IClientViewProxy {
    EntryState getEntryState(String entryKey);
}
