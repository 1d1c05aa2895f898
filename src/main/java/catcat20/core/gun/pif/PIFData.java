package catcat20.core.gun.pif;

import catcat20.core.bot.BotState;

/**
 * Per-wave record of fire-time states and distance and wall features; back and next chain records
 * into a doubly linked list.
 */
public class PIFData {
    public boolean isMelee = false;
    /**
     * Starts at -1 until a time is stored.
     */
    public long putTime = -1;
    public int shotsFired;
    public double power;
    public double dist8;
    public double dist16;
    public double dist30;
    public double dist60;
    public double dist120;
    public double dirChangeTime;
    public double velDirChangeTime;
    public double wallDist;
    public double advVelToWall;
    public double cornerDist;
    public double meas[] = new double[2];
    public double mea;


    /**
     * myState : my state when firing the wave <br>
     * 我开火时的状态
     * <p>
     * lastMyState: my state when firing last wave <br>
     * 我开上一发子弹时的状态
     * <p>
     * enState : bot's state when firing the wave<br>
     * 敌人开火时的状态
     * <p>
     * lastEnState : bot's state when firing last wave<br>
     * 敌人开上一发子弹时的状态
     * <p>
     * nearState: the nearest bot state when firing the wave <br>
     * 我开火时最近的敌人的状态
     * <p>
     * lastNearState: the nearest bot state when firing last wave <br>
     * 我开上一发子弹时最近的敌人的状态
     */
    public BotState myState, lastMyState, enState, lastEnState, nearState, lastNearState;
    /**
     * Keep both links in step when inserting or removing a record, or a walk in one direction will
     * skip or repeat entries.
     */
    public PIFData back, next; // doubly linked
}
