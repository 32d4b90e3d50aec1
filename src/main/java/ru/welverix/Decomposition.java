/*
 * Fills a Collapsible with one button for each id that GetUnfolds returns for the stored number,
 * and reports that it has no mode.
 */
package ru.welverix;

class Decomposition implements CollapseSet {

    private int m_Nomer;

    public Decomposition(int nomer) {
        m_Nomer = nomer;
    }

    public void BuildGrid(Collapsible own) {
        short[] kunfolds = DB.GetUnfolds(m_Nomer);

        for (int i = 0; i < kunfolds.length; i++) {
            own.AddButtonFromDBID(kunfolds[i]);

        }
    }

    public boolean HasMode() {
        return false;
    }

    public int GetMode() {
        return 0;
    }
}
