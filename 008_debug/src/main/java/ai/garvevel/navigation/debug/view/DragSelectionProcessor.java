package ai.garvevel.navigation.debug.view;

import java.util.HashSet;

/**
 * Turns the ranges reported by DragSelectTouchListener into selection updates of the list.
 */
public class DragSelectionProcessor implements DragSelectTouchListener.OnDragSelectListener {

    /** Simple: the items the drag covers are selected, items it leaves are unselected. */
    public enum Mode {
        Simple
    }

    /** Where the list keeps its selection. */
    public interface ISelectionHandler {
        HashSet<Integer> getSelection();

        boolean isSelected(int index);

        void updateSelection(int start, int end, boolean isSelected, boolean calledFromOnStart);
    }

    private final ISelectionHandler selectionHandler;
    private Mode mode = Mode.Simple;

    public DragSelectionProcessor(ISelectionHandler selectionHandler) {
        this.selectionHandler = selectionHandler;
    }

    public DragSelectionProcessor withMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    @Override
    public void onSelectionStarted(int start) {
        if (mode == Mode.Simple) {
            selectionHandler.updateSelection(start, start, true, true);
        }
    }

    @Override
    public void onSelectChange(int start, int end, boolean isSelected) {
        if (mode == Mode.Simple) {
            selectionHandler.updateSelection(start, end, isSelected, false);
        }
    }

    @Override
    public void onSelectionFinished(int end) {
    }
}
