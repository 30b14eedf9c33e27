// Stand-in for the maker's scheduler framework (not here): the OPERATIONAL_STATUS values of Task_Input.
package com.adventnet.workengine.workflow.ejb;

public interface WorkEngineConstants {

    int ENABLE = 1;

    int DISABLE = 2;
}
