/*
 * A menu fragment whose image tiles send the user to other screens. On inflation it finds the
 * tiles in its own layout, hides two cards that belong to the host activity, and creates a
 * SessionManager. Seven of the eight tiles switch the activity's ViewPager2 to a fixed page index.
 * Among them, one also rewrites the activity's title bar with the student's class, and one shows a
 * toast first. The last tile starts ConcoursActivity with a competition id extra.
 */
package com.fenrolio.genieeleves

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

class PageMenus : Fragment() {

    private lateinit var imggagantconcours: ImageView
    private lateinit var imgcoupon: ImageView
    private lateinit var imghoraire: ImageView
    private lateinit var imgmeenregistreconcours: ImageView
    private lateinit var imgallerconcours: ImageView
    private lateinit var imghistoricite: ImageView
    private lateinit var imagelisteconcour: ImageView
    private lateinit var imgcompte: ImageView

    /**
     * Cards owned by the host activity rather than this fragment's layout; the fragment only hides
     * them.
     */
    private lateinit var cadre1: CardView
    private lateinit var cadre2: CardView
    private lateinit var affiche: TextView

    private lateinit var laffiche: TextView
    private lateinit var sessionManager: SessionManager
    private lateinit var btmenu: Button

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view= inflater.inflate(R.layout.fragment_pagemenus, container, false)
        imggagantconcours= view.findViewById(R.id.imagegagantconcours)
        imgcoupon= view.findViewById(R.id.imagegecoupon)
        imghoraire= view.findViewById(R.id.imagehoraire)
        imgmeenregistreconcours= view.findViewById(R.id.imageenregistreconcours)
        imgallerconcours= view.findViewById(R.id.imageallerconcours)
        imghistoricite= view.findViewById(R.id.imagehistoricite)
        imagelisteconcour= view.findViewById(R.id.imageliseteconcours)
        imgcompte= view.findViewById(R.id.imagecompte)
        // Looked up through the activity, so the fragment must be attached to an activity whose
        // layout has cad1 and cad2, or the !! throws.
        cadre1=activity?.findViewById(R.id.cad1)!!
        cadre2=activity?.findViewById(R.id.cad2)!!
        cadre2.visibility=View.INVISIBLE
        cadre1.visibility=View.INVISIBLE

        sessionManager = SessionManager(requireContext())

       imggagantconcours.setOnClickListener{

           val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
           // Fetched on each click because the bar lives in the activity; the text joins a fixed
           // label with the class read from SessionManager.
           affiche=activity?.findViewById(R.id.baraffiche)!!
           affiche.text="Liste des gagnants des concours de la classe de 7ème AF ${sessionManager.getClasse()}"
           // Page indices follow the order of the activity's ViewPager2 adapter; if no viewPager
           // is found, the safe call leaves the page unchanged.
           viewPager?.currentItem = 2
        }

        imagelisteconcour.setOnClickListener{

            val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
            viewPager?.currentItem = 6
        }


        imgcoupon.setOnClickListener{

            val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
            viewPager?.currentItem = 3
        }

        imghoraire.setOnClickListener{

            val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
            viewPager?.currentItem = 5
        }

        imgmeenregistreconcours.setOnClickListener{

            val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
            viewPager?.currentItem = 7
        }

        imgallerconcours.setOnClickListener{

            val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
            viewPager?.currentItem = 8
        }

        imghistoricite.setOnClickListener{
            val intent = Intent(requireContext(), ConcoursActivity::class.java)
            // Passes the competition id under the key ID_CONCOURS, always the same literal here.
            intent.putExtra("ID_CONCOURS", "CONC_TEST_001")
            startActivity(intent)
        }

        imgcompte.setOnClickListener{
            val toast = Toast.makeText(requireContext(),"Compte cliqué",
                Toast.LENGTH_SHORT)
            toast.show()
            val viewPager = activity?.findViewById<ViewPager2>(R.id.viewPager)
            viewPager?.currentItem = 9
        }



        return view

    }

}
