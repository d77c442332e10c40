/*
 * Manages the SQLite file digifarm.db at version 1. On first creation it builds the user table and
 * seeds one empty, logged-out row. The other methods insert, query, update and delete rows in any
 * table named by the caller. Cursors from getAllData and getData are returned open, so the caller
 * must close them. An upgrade drops and rebuilds the user table, discarding its stored login and
 * session data.
 */
package com.evtelio.digifarm.handlers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Raising the version number passed here makes Android call onUpgrade on existing installs.
 */
class HandlerDatabase(ctx: Context) : SQLiteOpenHelper(ctx, DATABASE_NAME, null, 1) {

    companion object {
        val DATABASE_NAME = "digifarm.db"
    }

    override fun onCreate(db: SQLiteDatabase) {
        //Create User Table
        db.execSQL("CREATE TABLE IF NOT EXISTS user ( " +
                "ID INTEGER  PRIMARY KEY, " +
                "USERNAME VARCHAR default '',  " +
                "VERIFY_CODE VARCHAR default '',  " +
                "SESSION VARCHAR default '',  " +
                "NAME VARCHAR default '',  " +
                "CONTACT VARCHAR default '',  " +
                "EMAIL VARCHAR default '',  " +
                "IS_LOGIN VARCHAR default 'NO');"
        )

        // Check For User Table Entry
        val mCursor = db.rawQuery("SELECT * FROM user", null)
        // moveToFirst returns false only when the table is empty, so the default row is seeded
        // once.
        val rowExists = mCursor.moveToFirst()

        // If User Table Entry Does Not Exist . Then Create New
        if (!rowExists) {

            val dataValue = ContentValues()
            // A null ID lets SQLite assign the row id through the INTEGER PRIMARY KEY column.
            dataValue.putNull("ID")
            dataValue.put("USERNAME","")
            dataValue.put("VERIFY_CODE","")
            dataValue.put("SESSION","")
            dataValue.put("NAME","")
            dataValue.put("CONTACT","")
            dataValue.put("EMAIL","")
            dataValue.put("IS_LOGIN","NO")
            db.insert("user", null, dataValue)
        }
        mCursor.close()
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS user")
        onCreate(db)
    }

    //insert new row into table
    fun insertData(dataValue :ContentValues, tableName:String){
        val db = this.writableDatabase
        db.insert(tableName,null, dataValue )
    }

    //get all data from table
    fun getAllData(tableName:String): Cursor {
        val db = this.writableDatabase
        // The table name is inserted directly into the SQL text, so it must name an existing
        // table.
        val cur = db.rawQuery("select * from $tableName ", null)
        return cur
    }

    //get the cursor using where clause
    fun getData(whereCls : String, tableName:String): Cursor {
        val db = this.writableDatabase
        // whereCls is used as raw SQL; for example "IS_LOGIN = 'YES'" with table user runs "select
        // * from user where IS_LOGIN = 'YES' ".
        val cur = db.rawQuery("select * from $tableName where $whereCls ", null)
        return cur
    }

    // update the data in table using id
    fun updateData(dataValue :ContentValues, tableName:String,id:String):Boolean {
        val db = this.writableDatabase
        db.update(tableName, dataValue, "ID = ?", arrayOf(id))
        return true
    }

    // update data in table without condition
    fun updateData(dataValue :ContentValues, tableName:String):Boolean {
        val db = this.writableDatabase
        // With no where clause every row is updated, which for the single seeded user row means
        // that row.
        db.update(tableName, dataValue, null,null)
        return true
    }

    //Delete the row from table
    fun deleteData(id:String ,tableName:String) : Int {
        val db = this.writableDatabase
        // Returns the number of rows removed, or 0 when no row has that ID.
        val data =  db.delete(tableName,"ID = ?", arrayOf(id))
        return data
    }

    //Delete all the rows from table
    fun deleteAll(tableName:String) {
        val db = this.writableDatabase
        // Removes rows but keeps the table, unlike deleteTable.
        db.execSQL("delete from $tableName")
    }

    //Delete table
    fun deleteTable(tableName:String) {
        val db = this.writableDatabase
        // After this, queries on the table fail until it is created again.
        db.execSQL("drop table if exists $tableName")
    }



}
