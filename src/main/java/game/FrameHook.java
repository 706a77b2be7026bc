package game;

import billing.BillingService;

/**
 * The purchase session (MainCanvas.gameSession). start asks the billing service; MainCanvas
 * pumps onFrame each frame through updateLoader, and the answer goes back to the screen that
 * asked: GameScreen state 6 (save-point contract) or 10 (locked chapter) in play, else the
 * store's purchase page. Unpaid grants nothing.
 */
public class FrameHook {

    private BillingService service = new BillingService();
    private boolean running;

    public void start(int point, int count) {
        running = true;
        service.request(point, count);
    }

    public void onFrame() {
        if (!running) {
            return;
        }
        int answer = service.poll();
        if (answer == BillingService.WAITING) {
            return;
        }
        running = false;
        boolean paid = answer == BillingService.PAID;
        MainCanvas canvas = MainCanvas.getInstance();
        if (canvas.getState() != 8) {
            StoreScreen.getInstance().onAnswer(paid);
            return;
        }
        GameScreen gs = GameScreen.getInstance();
        if (gs.getState() == 6) {
            if (paid) {
                // the contract keeps the save point (menuIndex); the game is saved, then play goes on
                gs.setCase((byte) 3);
                SubMenu.getInstance().startSaving((byte) 2);
            } else {
                gs.clearMenuIndex();
                canvas.setMessage("购买未成功，未能签订契约。");
                gs.setCase((byte) 2);
            }
        } else if (paid) {
            // state 10: the chapter behind the level exit is unlocked and entered
            SaveData.getInstance().unlock(gs.findPendingEntry().getTargetStage());
            SaveData.getInstance().save();
            gs.enterNextStageCore();
        } else {
            canvas.setMessage("购买未成功，是否重试？");
            gs.setWaitPhase((byte) 2);
        }
    }
}
