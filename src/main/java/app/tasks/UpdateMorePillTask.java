package app.tasks;

import app.ui.MainBottomNavController;

/**
 * Posted to the bottom bar after a selection change so the More tab's status pill is brought up to
 * date on the main thread (MainBottomNavController.restoreSelectedItem).
 */
public final class UpdateMorePillTask implements Runnable {
    public final MainBottomNavController controller;
    public final int action;

    public UpdateMorePillTask(MainBottomNavController controller, int action) {
        this.controller = controller;
        this.action = action;
    }

    @Override
    public void run() {
        controller.updateMorePill();
    }
}
