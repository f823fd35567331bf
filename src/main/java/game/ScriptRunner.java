/*
 * Parses a script call of the form name(arg1,arg2,...) and applies it to the canvas and world:
 * commands pan the window, start dialogs, scenes or endings, move the player, and spawn or move
 * units. Most commands only set targets and flags on the canvas, such as scriptAction, actionDone,
 * dialogDone and endingDone, and return at once without waiting on them. A command's case number
 * is its position in commandNames, found by indexOfCommand.
 */
package game;

final class ScriptRunner {
    private Game   canvas;
    private ArrayUtil world;

    private String[] commandNames;

    ScriptRunner(Game canvas, ArrayUtil world) {
        this.canvas = canvas;
        this.world = world;
        // Order matters: each name's index is the switch case that handles it, so inserting a name
        // shifts every later command.
        commandNames = new String[]{ "dialog",      //0
                "playerTake",  "moveWin",          //1 2
                "playerMoveWin", "guardReady",     //3 4
                "saveWin", "backMoveWin",          //5 6
                "playScena", "endD",               //7 8
                "endM", "endU",                    //9 10
                "playerMoveY", "playerMoveO",      //11 12
                "headMoveY", "headMoveO",          //13 14
                "end", "face"                      //15 16
        };
    }

    /**
     * The name is the text before the first '(' and the arguments run to the last ')'; a string
     * missing either makes substring throw StringIndexOutOfBoundsException.
     */
    public final void execute(String _commandArgString) {
        // вычленяем команду
        String       commandName = _commandArgString.substring(0, _commandArgString.indexOf('('));

        //вычленяем аргументы
        String       commandArgString = _commandArgString.substring(_commandArgString.indexOf('(') + 1, _commandArgString.lastIndexOf(')'));

        //и сразу строим из них массив
        String       str = commandArgString;
        StringBuffer sub = new StringBuffer();
        int i, length; char ch;
        length = str.length();
        // Counting commas sizes the array: "10,20" has one comma, so params become "10" and "20";
        // an empty list still gives one param, the empty string. Spaces are kept, so "10, 20"
        // gives " 20", which parseInt rejects.
        int countParam = 1;
        for (int n = 0; n < length; n++) {
            if ((ch = str.charAt(n)) == ',') {
                countParam++;
            }
        }
        String[] params = new String[countParam];
        int k = 0;

        for ( i = 0; i < length; i++) {
            if ((ch = str.charAt(i)) == ',') {
                params[k] = sub.toString();
                k++;
                sub.setLength(0);
            } else {
                sub.append(ch);
            }
        }
        params[k] = sub.toString();

        // у нас есть параметры, запускаем исполнять скрипт.

        switch (indexOfCommand(commandName)) {
            case 0://диалог
                int dialogId = Integer.parseInt(params[0]);
                // scriptAction 2 marks a dialog in progress, restarted at its first entry with
                // zero offset.
                canvas.scriptAction = 2;
                canvas.dialog = ArrayUtil.getDialog(dialogId, world.dialogData);
                canvas.dialogIndex = 0;
                canvas.dialogOffset = 0;
                canvas.dialogDone = false;
                break;
            case 1://перемещаем игрока
                world.moveUnit(world.player,Integer.parseInt(params[0]), Integer.parseInt(params[1]));
                break;
            case 2://сдвигаем окно в указанную точку
                // Window following is switched off so the window can pan to the target;
                // scriptAction 1 with actionDone false marks the pan as pending.
                world.followPlayer = false;
                canvas.scriptAction = 1;
                canvas.windowTargetX = Integer.parseInt(params[0]);
                canvas.windowTargetY = Integer.parseInt(params[1]);
                canvas.actionDone = false;
                break;
            case 3://окно снова следует за игроком
                world.followPlayer=true;
                break;
            case 4://создаём охрану и отправляем её в путь
                // Only groups 1 (six units, move code 3) and 2 (eight units, move code 0) exist,
                // each unit travelling 120; any other number spawns nothing.
                int numberGuardAray = Integer.parseInt(params[0]);
                if (numberGuardAray==1) {
                    Unit guard_kadr1 = world.addUnit(1685, 1311, 65, 368);
                    Unit guard_kadr2 = world.addUnit(1685, 1312, 35, 360);
                    Unit guard_kadr3 = world.addUnit(1685, 1252, 65, 388);
                    Unit guard_kadr4 = world.addUnit(1685, 1253, 35, 380);
                    Unit guard_kadr5 = world.addUnit(1685, 1252, 65, 408);
                    Unit guard_kadr6 = world.addUnit(1685, 1253, 35, 400);
                    world.moveUnit(guard_kadr1, 3,120);
                    world.moveUnit(guard_kadr2, 3,120);
                    world.moveUnit(guard_kadr3, 3,120);
                    world.moveUnit(guard_kadr4, 3,120);
                    world.moveUnit(guard_kadr5, 3,120);
                    world.moveUnit(guard_kadr6, 3,120);
                }

                if (numberGuardAray==2) {
                    Unit guard_kadr1 = world.addUnit(1685, 1321, -28, 168);
                    Unit guard_kadr2 = world.addUnit(1685, 1322, -18, 183);
                    Unit guard_kadr3 = world.addUnit(1685, 1322, -18, 198);
                    Unit guard_kadr4 = world.addUnit(1685, 1321, -28, 213);
                    Unit guard_kadr5 = world.addUnit(1685, 1311, -68, 168);
                    Unit guard_kadr6 = world.addUnit(1685, 1312, -68, 183);
                    Unit guard_kadr7 = world.addUnit(1685, 1312, -68, 198);
                    Unit guard_kadr8 = world.addUnit(1685, 1311, -68, 213);
                    world.moveUnit(guard_kadr1, 0,120);
                    world.moveUnit(guard_kadr2, 0,120);
                    world.moveUnit(guard_kadr3, 0,120);
                    world.moveUnit(guard_kadr4, 0,120);
                    world.moveUnit(guard_kadr5, 0,120);
                    world.moveUnit(guard_kadr6, 0,120);
                    world.moveUnit(guard_kadr7, 0,120);
                    world.moveUnit(guard_kadr8, 0,120);
                }
                break;
            case 5://запомним положение окна
                // Saved so backMoveWin can pan the window back to this spot.
                world.savedWindowX = world.windowX; world.savedWindowY = world.windowY;
                break;
            case 6://вернуть окно в запомненную точку
                world.followPlayer = false;
                canvas.scriptAction = 1;
                canvas.windowTargetX = world.savedWindowX;
                canvas.windowTargetY = world.savedWindowY;
                canvas.actionDone = false;
                break;
            case 7://проигрываем сцену
                // scriptAction 3 with playingScene set and actionDone false marks a scene as
                // playing.
                canvas.scriptAction = 3;
                canvas.playingScene = true;
                canvas.actionDone = false;
                break;
            case 8://концовка D
                canvas.showEndD = true;
                canvas.endingDone = false;
                // Each ending records its start time in milliseconds with a duration of 10000 and
                // clears endingDone.
                canvas.endingStartTime = System.currentTimeMillis();
                canvas.endingDuration = 10000;
                break;
            case 9://концовка M
                canvas.showEndM = true;
                canvas.endingDone = false;
                canvas.endingStartTime = System.currentTimeMillis();
                canvas.endingDuration = 10000;
                break;
            case 10://концовка U
                canvas.showEndU = true;
                canvas.endingDone = false;
                canvas.endingStartTime = System.currentTimeMillis();
                canvas.endingDuration = 10000;
                break;
            case 11://перемещаем игрока по вертикали
                world.followPlayer=false;
                int moveY = Integer.parseInt(params[0]);
                // Move code 2 is used when the target y is larger and 3 when smaller, always with
                // a positive distance; equal y moves nothing. Example: y 100 to 160 gives
                // moveUnit(player, 2, 60).
                if (world.player.y<moveY) {
                    world.moveUnit(world.player,2,moveY-world.player.y);
                }
                if (world.player.y>moveY) {
                    world.moveUnit(world.player,3,world.player.y-moveY);
                }
                world.player.facing = 0;
                break;
            case 12://перемещаем игрока за правый край окна
                world.followPlayer=false;
                // Distance that carries the player 50 past the window's right edge: windowX 0,
                // width 176, player x 100 gives 0 + 176 - 100 + 50 = 126.
                int movePlayerX = world.windowX+world.windowWidth-world.player.x+50;
                world.moveUnit(world.player,0,movePlayerX);
                break;
            case 13://перемещаем юнит 1833 по вертикали
                moveHeadY(params);
                break;
            case 14://перемещаем юнит 1833 за правый край окна
                moveHeadOut();
                break;
            case 15://конец
                canvas.endReached = true;
                break;
            case 16://поворот игрока
                world.player.facing = 0;
                break;
        }

    }

    /**
     * Exact, case-sensitive linear search; -1 when the name is absent.
     */
    private int indexOfCommand(String commandName) {
        for (int i = 0; i < commandNames.length; i++) {
            if (commandName.equals(commandNames[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Walks units from the cursor along parent links and moves only the first with stateId 1833,
     * by the same vertical rule as playerMoveY; if none matches, nothing moves.
     */
    private void moveHeadY(String[] params) {
        Sprite current = world.units.getCursor();

        while (current != null) {
            Unit tmpUnit = (Unit) current;
            if (tmpUnit.stateId == 1833) {

                int moveY = Integer.parseInt(params[0]);
                if (tmpUnit.y<moveY) {
                    world.moveUnit(tmpUnit,2,moveY-tmpUnit.y);
                }
                if (tmpUnit.y>moveY) {
                    world.moveUnit(tmpUnit,3,tmpUnit.y-moveY);
                }
                tmpUnit.facing = 0;
                return;
            } else {
                current = current.getParent();
            }
        }
    }

    /**
     * Same search as moveHeadY; the first match gets the distance that takes it 50 past the
     * window's right edge.
     */
    private void moveHeadOut() {
        Sprite current = world.units.getCursor();

        while (current != null) {
            Unit tmpUnit = (Unit) current;
            if (tmpUnit.stateId == 1833) {
                int moveX = world.windowX+world.windowWidth-tmpUnit.x+50;
                world.moveUnit(tmpUnit,0,moveX);
                return;
            } else {
                current = current.getParent();
            }
        }
    }
}
