/*
 * Stand-in for the PDF SDK (not served here): a tool of the tool manager, known by its mode.
 */
package com.soldebex.pdf.tools;

import com.soldebex.pdf.Annot;

public class Tool implements ToolManager.Tool {

    final ToolManager mToolManager;
    private final ToolManager.ToolModeBase mMode;

    Tool(ToolManager toolManager, ToolManager.ToolModeBase mode) {
        mToolManager = toolManager;
        mMode = mode;
    }

    @Override
    public ToolManager.ToolModeBase getToolMode() {
        return mMode;
    }

    /** Selects the annotation on page pageNum for editing. */
    public void selectAnnot(Annot annot, int pageNum) {
        mToolManager.selectAnnot(annot, pageNum);
    }
}
