/*
 * Simulates an urn of blue, green, yellow, red and black balls and plots how the four coloured
 * counts evolve. Each step draws two balls at random in proportion to the current counts. A
 * blue–green pair turns into a yellow–red pair with probability p1, and a yellow–red pair turns
 * back with probability p2. The drawing canvas runs the whole simulation inside paint whenever its
 * retrace flag is set, and only refreshes the header line otherwise. The control panel writes
 * edited values straight into the canvas fields, then sets retrace and asks for a repaint.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

public class equidyn1 extends Applet {

	static final long serialVersionUID = 180205L;
		
	dessin D;
	controles C;
	
	/**
	 * A missing parameter or one that isn't an integer keeps defval; a negative result becomes 1.
	 */
	private long parms (String s, long defval) {
		long r = defval;
		try {
			r = Integer.parseInt(getParameter(s));
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		}
		if (r < 0) {r = 1;}
		return r;
	}
	
	/**
	 * Any value outside 0..1 becomes 1.0, so a probability parameter always ends up in that range.
	 */
	private double dparms (String s, double defval) {
		double r = defval;
		try {
			r = Double.parseDouble(getParameter(s));
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		}
		if (r < 0.0 || r > 1) {r = 1.0;}
		return r;
	}
	
   /**
    * The canvas must be built before the controls, because the controls read its starting values
    * to fill their fields.
    */
   public void init () {
	   setLayout(new BorderLayout());
       setFont(new Font("Arial",Font.PLAIN,10));	   			 
	   D = new dessin( 
				parms("bleu",40),
	   			parms("vert",60),
	   			parms("jaune",10),
	   			parms("rouge",0),
	   			parms("noir",0),
	   			dparms("p1",0.8),
	   			dparms("p2",0.8),
	   			parms("simul",500),
	   			parms("arrondi_reticule",3)
	  		);
       C = new controles(D);
       add (C,"North");
       add (D,"Center");
   }

    public void destroy () {
       remove (D);
       remove (C);
   }

   public String getAppletInfo () {
       return "equidyn1 par A. Martin";
   }

   /**
    * Fields ending in 1 hold the running counts that the draws change; nB, nV, nJ and nR hold the
    * starting counts typed by the user. Black (nN) is never changed by a draw.
    */
   protected class dessin extends Canvas 
   implements MouseMotionListener {

	static final long serialVersionUID = 180205L;
	
	Image img;	
      Graphics g;
      int w,h, iw, xret, yret;
      boolean retrace;
      long nB, nV, nJ, nR, nN, nB1, nV1, nJ1, nR1, 
		       simul, totalsimul,totalsimul0, pas, ip;
      double p1, p2;
      double ar;
      Random rnd;

	/**
	 * Both the starting and the running counts begin from the parameters; a is the number of
	 * decimals shown for the cursor height.
	 */
	public dessin 
		(
			long b, long v, long j, long r, long n,
			double p1, double p2,
			long s, long a) 
	{
		nB = b;
		nB1 = b;
		nV = v;
		nV1 = v;
		nJ = j;
		nJ1 = j;
		nR = r;
		nR1 = r;
		nN = n;
		
		this.p1 = p1;
		this.p2 = p2;
		
		simul = s;
		// a = 3 gives ar = 1000, so the height readout is rounded to three decimals.
		if (a <= 0) {a = 2;}
		ar = Math.pow(10, a);
		
		// avoid a zero total, which would divide by zero when drawing
		if (nB + nV + nJ + nR + nN == 0) {nN = 2;}
		
		rnd = new Random(); 
		retrace = true;
		this.addMouseMotionListener(this);
		setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
	}

    public void update (Graphics g) {
           paint (g);
       }
       
    
       /**
        * Clears the image and draws a scale on the left edge. For n = 1 the tick sits at h/10 from
        * the top and is labelled 0.9; for n = 9 it sits at 9h/10 and is labelled 0.1.
        */
       private void efface(Graphics g) {
           g.setColor(Color.white);
           g.fillRect(0,0,w,h);
           g.setColor(Color.black);
           g.drawRect(0,0,w-1,h-1);
           for (int n=1; n<10; n++) {
              int dp = (int) (h*n/10.0);
               g.drawLine(0,dp,20,dp);
               
               g.drawString("0."+(10-n),25,dp);         
               }
           
       }
       
       /**
        * The offscreen image is rebuilt whenever the canvas size changes, and paint then reuses
        * it.
        */
       public void paint (Graphics g0) {
           if (img==null || w!=this.getSize().width || h!=this.getSize().height) {
               Image img0 = img;
               int w0 = w, h0 = h;
               w=this.getSize().width;
               h=this.getSize().height;
               img=createImage(w,h);
               g=img.getGraphics();
               // The curves already drawn are copied below the header, in the same columns, their
               // heights scaled to the new height.
               if (img0 != null) {efface(g); g.drawImage(img0,0,25*h/h0,w0-1,h,0,25,w0-1,h0,this);}
           }
           
           if (retrace) {
               // Both transitions take away two balls and add two, so nt stays the same for every
               // draw in the run; that is why it can be computed once here.
               long nt = (nB1+nV1+nJ1+nR1+nN);
               iw = 0; ip = 0;
               // totalsimul0 keeps the draw count at the start of this run, so the header can turn
               // a cursor column into an absolute draw number.
               totalsimul0 = totalsimul;
               totalsimul += simul;
               // Each screen column holds one plotted point per pas draws, rounded up so that the
               // run fits in the width. With 5000 draws and a width of 500, pas is 10; with 500
               // draws and a width of 650 it is 1 and only 500 columns are used; with no draws it
               // would be 0, so it is forced to 1.
               pas = (simul + w - 1) / w;
               if (pas == 0) {pas = 1;}
               C.lpas.setText(new Long(pas).toString());
               
               efface(g);
               
               for (long k=0; k < simul; k++) {
                   // tirage initial
       		    double tir = rnd.nextDouble();
          		   int itir;
              		// Each draw picks one ball at random in proportion to the current counts, blue
              		// to red in that order; whatever lies past the red threshold is black. nt is
              		// the sum of the running counts and black, so black's share is nN/nt.
              		if (tir <= ((double) nB1)/nt) {
                  		itir = 0; //bleu
              		} else if (tir <= ((double) (nB1+nV1))/nt) {
                  		itir = 1; // vert
              		} else if (tir <= ((double) (nB1+nV1+nJ1))/nt) {
                  		itir = 2; // jaune
              		} else if (tir <= ((double)(nB1+nV1+nJ1+nR1))/nt) {
                  		itir = 3; // rouge
              		} else {
                  		itir = 4; // noir
              		}
		
		       // The second ball is drawn from the same proportions as the first, since the counts
		       // have not changed between the two draws.
		       int itir1;
		    double tir1 = rnd.nextDouble();
		    	if (tir1 <= ((double) nB1)/nt) {
			     itir1 = 0; //bleu
		    	} else if (tir1 <= ((double) (nB1+nV1))/nt) {
			     itir1 = 1; // vert
		    	} else if (tir1 <= ((double) (nB1+nV1+nJ1))/nt) {
			     itir1 = 2; // jaune
		    	} else if (tir1 <= ((double)(nB1+nV1+nJ1+nR1))/nt) {
			     itir1 = 3; // rouge
		    	} else {
			     itir1 = 4; // noir
		    	}
		
		
			   // Only a blue–green or a yellow–red pair can trigger a change; every other pair,
			   // including two balls of the same colour, leaves the counts unchanged.
			   if ((itir == 0 && itir1 == 1) 
		    		|| (itir == 1 && itir1 == 0)) { // maj [bv]
				      if (rnd.nextDouble() <= p1) {	    
					       nB1--;
					       nV1--;
					       nJ1++;
					       nR1++;
				      }
		    	   } else if ((itir == 2 && itir1 == 3) 
				|| (itir == 3 && itir1 == 2)) {// maj [jr]
						if (rnd.nextDouble() <= p2) {		
							nB1++;
							nV1++;
							nJ1--;
							nR1--;	
						}			
					}

           	// A point is plotted once every pas draws, and iw then moves one column to the right.
           	if ((++ip) == pas) 
           	{
               		ip = 0;
			g.setColor(Color.green);
			// This is whole-number arithmetic, so the height is truncated. With h = 375, nV1 = 60
			// and nt = 110, dp is 22500 / 110 = 204.
			int dp = (int) (h*nV1/nt);
			g.fillRect(iw,h-dp,1,1);
			
			g.setColor(Color.blue);
			dp = (int) (h*nB1/nt);
			g.fillRect(iw,h-dp,1,1);	
						
			g.setColor(Color.yellow);
			dp = (int) (h*nJ1/nt);
			g.fillRect(iw,h-dp,1,1);

			g.setColor(Color.red);
			dp = (int) (h*nR1/nt);
			g.fillRect(iw++,h-dp,1,1);
	           		
           		// The image is copied to the screen after each column, so the curves appear while
           		// the run is still going.
           		g0.drawImage(img,0,0,this);
		    }
		}
	    }
		// Clearing the flag means later repaints, such as those from mouse motion, redraw only the
		// header and not the whole run.
		retrace = false;
		
		g.setColor(Color.white);
		// Only the area to the right of x = 100 is cleared, so the 0.9 tick label near the top is
		// kept.
		g.fillRect(100,0,w,25);
		g.setColor(Color.black);
		g.drawString(
			totalsimul+" tirages; b = "+nB1+"; v = "+nV1
			+"; j = "+nJ1+"; r = "+nR1+"; n = "+nN+
			"     ("+
			(totalsimul0 + (xret * pas)) +
			", " + 
			(Math.floor(ar * (h - yret) / h + 0.5) / ar) +
			")", 10,20);
		g.drawRect(0,0,w-1,h-1);
	    
		g0.drawImage(img,0,0,this);
	
    } 
    
    
    /*
       * 
       * mousemotion
       * 
       */
    
       public void mouseDragged(MouseEvent e) {
       		e.consume();
       		xret = e.getX() + 1;
		yret = e.getY();
		this.repaint();
       }
       
       public void mouseMoved(MouseEvent e) {
       		e.consume();
       		xret = e.getX() + 1;
       		yret = e.getY();
       		this.repaint();
       }
     
}

/*
 * 
 * control
 * 
 */


   protected class controles extends Panel 
   implements ActionListener {

	static final long serialVersionUID = 180205L;
	
	dessin D;
       TextField tb,tv,tj,tr,tn;
       TextField tp1,tp2;
       TextField tsimul;
       Label lpas;
       Button ok, plus;
       Font f;
       
       /**
        * Gives every label the same grey background as the panel.
        */
       private Label ajoutlbl(String a) {
           Label lr = new Label(a);
           lr.setBackground(Color.lightGray);
           return lr;
       }
       
       private TextField ajouttf(long iv, int l) {
           return new TextField(Long.toString(iv),l);
       }

       private TextField ajouttfd(double iv, int l) {
           return new TextField(Double.toString(iv),l);
       }
       
       public controles(dessin dd) {
           D = dd;
           
           this.setBackground(Color.lightGray);
           // Two rows: the first holds the five counts, the second the probabilities, the number
           // of draws, the pas readout and the buttons.
           this.setLayout (new GridLayout(2,1));

           Panel q = new Panel();
           this.add(q);
           
           q.add(ajoutlbl("b :"));
           q.add(tb = ajouttf(dd.nB,5));
           
           q.add(ajoutlbl("v :"));
           q.add(tv = ajouttf(dd.nV,5));
           
           q.add(ajoutlbl("j :"));
           q.add(tj = ajouttf(dd.nJ,5));
           
           q.add(ajoutlbl("r :"));
           q.add(tr = ajouttf(dd.nR,5));
           
           q.add(ajoutlbl("n :"));
           q.add(tn = ajouttf(dd.nN,5));
           
           Panel q1 = new Panel();
           this.add(q1);
           
           q1.add(ajoutlbl("p1 :"));
           q1.add(tp1 = ajouttfd(dd.p1,5));
           q1.add(ajoutlbl("p2 :"));
           q1.add(tp2 = ajouttfd(dd.p2,5));

           q1.add(ajoutlbl(" tirages :"));
           q1.add(tsimul = ajouttf(dd.simul,5));

           q1.add(ajoutlbl(" pas :"));
           q1.add(lpas = ajoutlbl("-----"));


           q1.add(ok= new Button("Ok"));
           ok.addActionListener(this);
           q1.add(plus= new Button("+"));
           plus.addActionListener(this);
	   
           
       }
       /**
        * A negative number or text that isn't a number leaves the current value unchanged.
        */
       private long longparse(TextField a, long defval) {
           long r = defval;
           try {
               r = new Long(a.getText()).longValue();
               if (r < 0) {r = defval;}
           } catch (NumberFormatException e) {
           }
           return r;
       }
       
       /**
        * Text outside 0..1 or text that isn't a number leaves the current probability unchanged.
        */
       private double doubleparse(TextField a, double defval) {
           double r = defval;
           try {
               r = new Double(a.getText()).doubleValue();
               if (r < 0.0 || r > 1) {r = defval;}
           } catch (NumberFormatException e) {
           }
           return r;
       }
       
       private void longtexte(TextField a, long val) {
           a.setText(new Long(val).toString());
       }
       
       private void doubletexte(TextField a, double val) {
           a.setText(new Double(val).toString());
       }
       
       
       /**
        * Both buttons save the edited values and write the accepted values back into the fields.
        * Ok also resets the running counts and the draw total, so the run starts again; + keeps
        * them, so the next run carries on from where the last one ended.
        */
       public void actionPerformed(ActionEvent e) {
           if (e.getSource() == ok 
		|| e.getSource() == plus) {
	    	D.nB = longparse(tb,D.nB);
	    	D.nV = longparse(tv,D.nV);
	    	D.nJ = longparse(tj,D.nJ);
	    	D.nR = longparse(tr,D.nR);
	    	D.nN = longparse(tn,D.nN);
	    	D.simul = longparse(tsimul,D.simul);
		
				D.p1 = doubleparse(tp1,D.p1);
				D.p2 = doubleparse(tp2,D.p2);
				
		    	if (D.nB + D.nV + D.nJ + D.nR + D.nN == 0) {D.nN = 2;}			
	    	longtexte(tb,D.nB);
           	longtexte(tv,D.nV);
           	longtexte(tj,D.nJ);
	    	longtexte(tr,D.nR);
           	longtexte(tn,D.nN);
           	longtexte(tsimul,D.simul);

		    	doubletexte(tp1,D.p1);
		    	doubletexte(tp2,D.p2);
	    	
	           	if (e.getSource() == ok) {
		       	D.nB1 = D.nB;
		       	D.nV1 = D.nV;
		       	D.nJ1 = D.nJ;
		       	D.nR1 = D.nR;
		       	D.totalsimul = 0;
	           	}
		    	// This is checked again after a possible reset, so a zero running total can't
		    	// reach paint and divide by zero there.
		    	if (D.nB1 + D.nV1 + D.nJ1 + D.nR1 + D.nN == 0) {D.nN = 2; longtexte(tn,D.nN);}
	  		D.retrace = true;
           	D.repaint();         
           }
       }
   }

/**
 * Runs the applet in its own window; with no applet parameters, the defaults in init are used.
 */
public static void main (String args[]) {
     equidyn1 lequidyn = new equidyn1();
     lequidyn.init();
     lequidyn.start();
     Frame f = new Frame("equidyn1");
     f.addWindowListener(new fermer());
     f.add(lequidyn);
     f.setSize (650, 400);
     f.setVisible(true);
  }

    /**
     * Closing the window ends the program.
     */
    protected static final class fermer extends WindowAdapter {
     public void windowClosing(WindowEvent e) {
           System.exit(0);
           }
       }
}
